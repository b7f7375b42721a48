package com.facebook.appevents;

import java.io.Serializable;

/**
 * Stand-in for the social sign-in SDK's AppEvent: one logged app event.
 */
public class AppEvent implements Serializable {

    private static final long serialVersionUID = 1L;
}
