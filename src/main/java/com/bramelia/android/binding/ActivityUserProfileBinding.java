/*
 * Turns the inflated user-profile layout into one object of typed view references, so callers
 * reach widgets through fields instead of repeated ID lookups. Both inflate overloads build the
 * tree from LayoutIds.activity_user_profile and pass its root to bind(). bind() searches that tree
 * for 38 IDs in a fixed order and calls the private constructor only if every one is found. The
 * first failed lookup ends the search and bind() throws with that view's name, so no instance ever
 * holds a partial set of views. All fields are final, so a binding never changes after
 * construction, and getRootView() gives the top view to show or attach.
 */
package com.bramelia.android.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.Guideline;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;

import com.bramelia.android.IdResources;
import com.bramelia.android.LayoutIds;
import com.github.mikephil.charting.charts.BarChart;
import com.google.android.material.card.MaterialCardView;

import de.hdodenhof.circleimageview.CircleImageView;

/**
 * View binding for the activity_user_profile layout. It checks that 38 child views exist under a
 * NestedScrollView root, but keeps references to only 15 of them plus the root.
 */
public final class ActivityUserProfileBinding {
    /**
     * Set from the view found under IdResources.badgeIconCardView. Like every public field here it
     * is never null, because bind() throws instead of constructing when any lookup returns null.
     */
    @NonNull
    public final MaterialCardView badgeIconCardView;

    /**
     * badgeIconCardView, badgeIconImageView and badgeTextView are all kept, and bind() looks them
     * up in that order, second to fourth among the 38.
     */
    @NonNull
    public final ImageView badgeIconImageView;

    @NonNull
    public final TextView badgeTextView;

    /**
     * Typed as AppCompatTextView, so the view under this ID must be that class or a subclass; a
     * view of another class fails the implicit cast in bind().
     */
    @NonNull
    public final AppCompatTextView bookReviewsEmptyTV;

    /**
     * Only the reference is stored, so any adapter or layout manager must be set by the caller.
     */
    @NonNull
    public final RecyclerView booksRecyclerView;

    /**
     * BarChart from the MPAndroidChart library; bind() checks only that the ID resolves to a
     * BarChart, and data and styling are left to the caller.
     */
    @NonNull
    public final BarChart chart;

    /**
     * One of three value text views kept, with monthDaysValueTextView and todayValueTextView; the
     * label views lifetimeTextView, monthTextView and todayTextView are checked in bind() but not
     * stored.
     */
    @NonNull
    public final TextView lifetimeValueTextView;

    @NonNull
    public final TextView monthDaysValueTextView;

    /**
     * nameTextView and usernameTextView come from separate IDs; usernameTextView is the last of
     * the 38 lookups in bind().
     */
    @NonNull
    public final TextView nameTextView;

    /**
     * CircleImageView from the hdodenhof library; it extends ImageView, so code that takes an
     * ImageView can receive it.
     */
    @NonNull
    public final CircleImageView profileCircleImageView;

    @NonNull
    public final AppCompatTextView readingAnalyticsTextView;

    /**
     * Checked in bind() between readingProgressDiviver and the FrameLayout
     * readingProgressRVContainer, neither of which is stored.
     */
    @NonNull
    public final AppCompatTextView readingProgressEmptyTV;

    /**
     * Looked up right after the FrameLayout reviewsRVContainer; only the RecyclerView is kept, not
     * the FrameLayout.
     */
    @NonNull
    public final RecyclerView reviewsRecyclerView;

    @NonNull
    public final TextView todayValueTextView;

    @NonNull
    public final TextView usernameTextView;

    /**
     * Private and exposed only through getRootView(); typed as NestedScrollView because bind()
     * casts the view it receives to that class before constructing.
     */
    @NonNull
    private final NestedScrollView rootView;

    /**
     * Private so that only bind() creates instances. Parameters follow the lookup order in bind().
     * The 23 views with no matching field are accepted only as proof that they exist, and no
     * reference to them is kept.
     */
    private ActivityUserProfileBinding(@NonNull NestedScrollView rootView, @NonNull View analyticsProgressDiviver, @NonNull MaterialCardView badgeIconCardView, @NonNull ImageView badgeIconImageView, @NonNull TextView badgeTextView, @NonNull View bookReviewsDiviver, @NonNull AppCompatTextView bookReviewsEmptyTV, @NonNull AppCompatTextView bookReviewsTextView, @NonNull RecyclerView booksRecyclerView, @NonNull Guideline bottomHorizontalGuideline, @NonNull BarChart chart, @NonNull MaterialCardView containerLinearLayout, @NonNull Guideline endVerticalGuideline, @NonNull MaterialCardView ic30days, @NonNull MaterialCardView icLifetime, @NonNull MaterialCardView icToday, @NonNull MaterialCardView lifetimeReadsCardView, @NonNull TextView lifetimeTextView, @NonNull TextView lifetimeValueTextView, @NonNull LinearLayout linearLayout, @NonNull TextView monthDaysValueTextView, @NonNull MaterialCardView monthReadsCardView, @NonNull TextView monthTextView, @NonNull TextView nameTextView, @NonNull CircleImageView profileCircleImageView, @NonNull AppCompatTextView readingAnalyticsTextView, @NonNull View readingProgressDiviver, @NonNull AppCompatTextView readingProgressEmptyTV, @NonNull FrameLayout readingProgressRVContainer, @NonNull AppCompatTextView readingProgressTextView, @NonNull FrameLayout reviewsRVContainer, @NonNull RecyclerView reviewsRecyclerView, @NonNull Guideline startVerticalGuideline, @NonNull TextView thisweek, @NonNull MaterialCardView todayReadsCardView, @NonNull TextView todayTextView, @NonNull TextView todayValueTextView, @NonNull Guideline topHorizontalGuideline, @NonNull TextView usernameTextView) {
        // Only parameters with a matching field are copied. No assignment reads another field, so
        // their order carries no meaning.
        this.rootView = rootView;
        this.badgeIconCardView = badgeIconCardView;
        this.badgeIconImageView = badgeIconImageView;
        this.badgeTextView = badgeTextView;
        this.bookReviewsEmptyTV = bookReviewsEmptyTV;
        this.booksRecyclerView = booksRecyclerView;
        this.chart = chart;
        this.lifetimeValueTextView = lifetimeValueTextView;

        this.monthDaysValueTextView = monthDaysValueTextView;
        this.nameTextView = nameTextView;

        this.profileCircleImageView = profileCircleImageView;
        this.readingAnalyticsTextView = readingAnalyticsTextView;
        this.readingProgressEmptyTV = readingProgressEmptyTV;
        this.reviewsRecyclerView = reviewsRecyclerView;

        this.todayValueTextView = todayValueTextView;
        this.usernameTextView = usernameTextView;
    }

    /**
     * Inflates with no parent, so the root's layout_* attributes have no container to build
     * LayoutParams from and the view is returned unattached. The caller decides where it goes, for
     * example setContentView(binding.getRootView()).
     */
    @NonNull
    public static ActivityUserProfileBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * Precondition: when attachToParent is true, parent must be non-null, since the root is added
     * with parent.addView and a null parent throws NullPointerException there.
     */
    @NonNull
    public static ActivityUserProfileBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // Passes false to the inflater even when attaching, because with true LayoutInflater
        // returns the parent instead of the layout root. The parent is still given so LayoutParams
        // of its type are built from the root's layout attributes, and the root is added by hand
        // below.
        View root = inflater.inflate(LayoutIds.activity_user_profile, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }

        // Binding runs after any addView, so the root may already sit in the parent when a missing
        // view makes bind() throw.
        return bind(root);
    }

    /**
     * Each findViewById searches rootView and all its descendants, and the nested ifs make every
     * lookup depend on the one before, so the search stops at the first null. The typed local
     * declarations cast the generic result: a view that exists under the right ID but has an
     * incompatible class throws ClassCastException rather than the missing-view error. Lookups
     * follow the ASCII order of the ID names, uppercase before lowercase, which is why
     * reviewsRVContainer comes before reviewsRecyclerView.
     */
    @NonNull
    public static ActivityUserProfileBinding bind(@NonNull View rootView) {
        // Holds the name reported by the exception. Each failing branch sets it exactly once, and
        // Java's definite-assignment rule makes the compiler reject any path that reaches the
        // throw without setting it.
        String missingId;
        // Declared as plain View, so a view of any class passes this check; bookReviewsDiviver and
        // readingProgressDiviver are checked the same way.
        View analyticsProgressDiviver = rootView.findViewById(IdResources.analyticsProgressDiviver);
        if (analyticsProgressDiviver != null) {
            MaterialCardView badgeIconCardView = rootView.findViewById(IdResources.badgeIconCardView);
            if (badgeIconCardView != null) {
                ImageView badgeIconImageView = rootView.findViewById(IdResources.badgeIconImageView);
                if (badgeIconImageView != null) {
                    TextView badgeTextView = rootView.findViewById(IdResources.badgeTextView);
                    if (badgeTextView != null) {
                        View bookReviewsDiviver = rootView.findViewById(IdResources.bookReviewsDiviver);
                        if (bookReviewsDiviver != null) {
                            AppCompatTextView bookReviewsEmptyTV = rootView.findViewById(IdResources.bookReviewsEmptyTV);
                            if (bookReviewsEmptyTV != null) {
                                AppCompatTextView bookReviewsTextView = rootView.findViewById(IdResources.bookReviewsTextView);
                                if (bookReviewsTextView != null) {
                                    RecyclerView booksRecyclerView = rootView.findViewById(IdResources.booksRecyclerView);
                                    if (booksRecyclerView != null) {
                                        // Guideline lookups only prove that the guides exist; none
                                        // of the four Guidelines (bottom, end, start, top) is
                                        // stored.
                                        Guideline bottomHorizontalGuideline = rootView.findViewById(IdResources.bottomHorizontalGuideline);
                                        if (bottomHorizontalGuideline != null) {
                                            BarChart chart = rootView.findViewById(IdResources.chart);
                                            if (chart != null) {
                                                MaterialCardView containerLinearLayout = rootView.findViewById(IdResources.containerLinearLayout);
                                                if (containerLinearLayout != null) {
                                                    Guideline endVerticalGuideline = rootView.findViewById(IdResources.endVerticalGuideline);
                                                    if (endVerticalGuideline != null) {
                                                        // The resource ID is ic_30days while the variable
                                                        // and the reported name are ic30days, so an
                                                        // exception names the camelCase form, not the
                                                        // resource name; ic_lifetime and ic_today follow the
                                                        // same pattern.
                                                        MaterialCardView ic30days = rootView.findViewById(IdResources.ic_30days);
                                                        if (ic30days != null) {
                                                            MaterialCardView icLifetime = rootView.findViewById(IdResources.ic_lifetime);
                                                            if (icLifetime != null) {
                                                                MaterialCardView icToday = rootView.findViewById(IdResources.ic_today);
                                                                if (icToday != null) {
                                                                    MaterialCardView lifetimeReadsCardView = rootView.findViewById(IdResources.lifetimeReadsCardView);
                                                                    if (lifetimeReadsCardView != null) {
                                                                        TextView lifetimeTextView = rootView.findViewById(IdResources.lifetimeTextView);
                                                                        if (lifetimeTextView != null) {
                                                                            TextView lifetimeValueTextView = rootView.findViewById(IdResources.lifetimeValueTextView);
                                                                            if (lifetimeValueTextView != null) {
                                                                                // Unstored views are still required: removing this
                                                                                // LinearLayout from the layout makes bind() throw
                                                                                // even though no field refers to it.
                                                                                LinearLayout linearLayout = rootView.findViewById(IdResources.linearLayout);
                                                                                if (linearLayout != null) {
                                                                                    TextView monthDaysValueTextView = rootView.findViewById(IdResources.monthDaysValueTextView);
                                                                                    if (monthDaysValueTextView != null) {
                                                                                        MaterialCardView monthReadsCardView = rootView.findViewById(IdResources.monthReadsCardView);
                                                                                        if (monthReadsCardView != null) {
                                                                                            TextView monthTextView = rootView.findViewById(IdResources.monthTextView);
                                                                                            if (monthTextView != null) {
                                                                                                TextView nameTextView = rootView.findViewById(IdResources.nameTextView);
                                                                                                if (nameTextView != null) {
                                                                                                    CircleImageView profileCircleImageView = rootView.findViewById(IdResources.profileCircleImageView);
                                                                                                    if (profileCircleImageView != null) {
                                                                                                        AppCompatTextView readingAnalyticsTextView = rootView.findViewById(IdResources.readingAnalyticsTextView);
                                                                                                        if (readingAnalyticsTextView != null) {
                                                                                                            View readingProgressDiviver = rootView.findViewById(IdResources.readingProgressDiviver);
                                                                                                            if (readingProgressDiviver != null) {
                                                                                                                AppCompatTextView readingProgressEmptyTV = rootView.findViewById(IdResources.readingProgressEmptyTV);
                                                                                                                if (readingProgressEmptyTV != null) {
                                                                                                                    // readingProgressRVContainer and reviewsRVContainer
                                                                                                                    // are FrameLayouts that are checked but not kept.
                                                                                                                    FrameLayout readingProgressRVContainer = rootView.findViewById(IdResources.readingProgressRVContainer);
                                                                                                                    if (readingProgressRVContainer != null) {
                                                                                                                        AppCompatTextView readingProgressTextView = rootView.findViewById(IdResources.readingProgressTextView);
                                                                                                                        if (readingProgressTextView != null) {
                                                                                                                            FrameLayout reviewsRVContainer = rootView.findViewById(IdResources.reviewsRVContainer);
                                                                                                                            if (reviewsRVContainer != null) {
                                                                                                                                RecyclerView reviewsRecyclerView = rootView.findViewById(IdResources.reviewsRecyclerView);
                                                                                                                                if (reviewsRecyclerView != null) {
                                                                                                                                    Guideline startVerticalGuideline = rootView.findViewById(IdResources.startVerticalGuideline);
                                                                                                                                    if (startVerticalGuideline != null) {
                                                                                                                                        TextView thisweek = rootView.findViewById(IdResources.thisweek);
                                                                                                                                        if (thisweek != null) {
                                                                                                                                            MaterialCardView todayReadsCardView = rootView.findViewById(IdResources.todayReadsCardView);
                                                                                                                                            if (todayReadsCardView != null) {
                                                                                                                                                TextView todayTextView = rootView.findViewById(IdResources.todayTextView);
                                                                                                                                                if (todayTextView != null) {
                                                                                                                                                    TextView todayValueTextView = rootView.findViewById(IdResources.todayValueTextView);
                                                                                                                                                    if (todayValueTextView != null) {
                                                                                                                                                        Guideline topHorizontalGuideline = rootView.findViewById(IdResources.topHorizontalGuideline);
                                                                                                                                                        if (topHorizontalGuideline != null) {
                                                                                                                                                            TextView usernameTextView = rootView.findViewById(IdResources.usernameTextView);
                                                                                                                                                            if (usernameTextView != null) {
                                                                                                                                                                // Runs only when all 38 lookups succeeded. The cast
                                                                                                                                                                // throws ClassCastException if the root is not a
                                                                                                                                                                // NestedScrollView, and only after every lookup has
                                                                                                                                                                // run. Arguments must stay in constructor order,
                                                                                                                                                                // because neighbours often share a type, such as the
                                                                                                                                                                // MaterialCardView run ic30days, icLifetime,
                                                                                                                                                                // icToday, lifetimeReadsCardView. A swap there would
                                                                                                                                                                // still compile but tie a field to the wrong view.
                                                                                                                                                                return new ActivityUserProfileBinding((NestedScrollView)rootView, analyticsProgressDiviver, badgeIconCardView, badgeIconImageView, badgeTextView, bookReviewsDiviver, bookReviewsEmptyTV, bookReviewsTextView, booksRecyclerView, bottomHorizontalGuideline, chart, containerLinearLayout, endVerticalGuideline, ic30days, icLifetime, icToday, lifetimeReadsCardView, lifetimeTextView, lifetimeValueTextView, linearLayout, monthDaysValueTextView, monthReadsCardView, monthTextView, nameTextView, profileCircleImageView, readingAnalyticsTextView, readingProgressDiviver, readingProgressEmptyTV, readingProgressRVContainer, readingProgressTextView, reviewsRVContainer, reviewsRecyclerView, startVerticalGuideline, thisweek, todayReadsCardView, todayTextView, todayValueTextView, topHorizontalGuideline, usernameTextView);
                                                                                                                                                            }
                                                                                                                                                            // Reached when the 38th and last lookup fails; the
                                                                                                                                                            // 37 views found before it are dropped and no
                                                                                                                                                            // binding is returned.
                                                                                                                                                            missingId = "usernameTextView";
                                                                                                                                                        } else {
                                                                                                                                                            // topHorizontalGuideline is the last of the four
                                                                                                                                                            // Guideline checks; a layout that drops any
                                                                                                                                                            // guideline fails bind() although the binding never
                                                                                                                                                            // exposes it.
                                                                                                                                                            missingId = "topHorizontalGuideline";
                                                                                                                                                        }
                                                                                                                                                    } else {
                                                                                                                                                        missingId = "todayValueTextView";
                                                                                                                                                    }
                                                                                                                                                } else {
                                                                                                                                                    missingId = "todayTextView";
                                                                                                                                                }
                                                                                                                                            } else {
                                                                                                                                                missingId = "todayReadsCardView";
                                                                                                                                            }
                                                                                                                                        } else {
                                                                                                                                            missingId = "thisweek";
                                                                                                                                        }
                                                                                                                                    } else {
                                                                                                                                        missingId = "startVerticalGuideline";
                                                                                                                                    }
                                                                                                                                } else {
                                                                                                                                    missingId = "reviewsRecyclerView";
                                                                                                                                }
                                                                                                                            } else {
                                                                                                                                missingId = "reviewsRVContainer";
                                                                                                                            }
                                                                                                                        } else {
                                                                                                                            missingId = "readingProgressTextView";
                                                                                                                        }
                                                                                                                    } else {
                                                                                                                        missingId = "readingProgressRVContainer";
                                                                                                                    }
                                                                                                                } else {
                                                                                                                    missingId = "readingProgressEmptyTV";
                                                                                                                }
                                                                                                            } else {
                                                                                                                missingId = "readingProgressDiviver";
                                                                                                            }
                                                                                                        } else {
                                                                                                            missingId = "readingAnalyticsTextView";
                                                                                                        }
                                                                                                    } else {
                                                                                                        missingId = "profileCircleImageView";
                                                                                                    }
                                                                                                } else {
                                                                                                    missingId = "nameTextView";
                                                                                                }
                                                                                            } else {
                                                                                                missingId = "monthTextView";
                                                                                            }
                                                                                        } else {
                                                                                            missingId = "monthReadsCardView";
                                                                                        }
                                                                                    } else {
                                                                                        missingId = "monthDaysValueTextView";
                                                                                    }
                                                                                } else {
                                                                                    // If several IDs are missing, only the earliest in
                                                                                    // lookup order is named; with both linearLayout and
                                                                                    // nameTextView absent, the message reports
                                                                                    // linearLayout alone.
                                                                                    missingId = "linearLayout";
                                                                                }
                                                                            } else {
                                                                                missingId = "lifetimeValueTextView";
                                                                            }
                                                                        } else {
                                                                            missingId = "lifetimeTextView";
                                                                        }
                                                                    } else {
                                                                        missingId = "lifetimeReadsCardView";
                                                                    }
                                                                } else {
                                                                    missingId = "icToday";
                                                                }
                                                            } else {
                                                                missingId = "icLifetime";
                                                            }
                                                        } else {
                                                            // The reported name here is the variable name
                                                            // ic30days, which differs from the resource name
                                                            // ic_30days that was searched.
                                                            missingId = "ic30days";
                                                        }
                                                    } else {
                                                        missingId = "endVerticalGuideline";
                                                    }
                                                } else {
                                                    missingId = "containerLinearLayout";
                                                }
                                            } else {
                                                // Example: a layout missing only chart gets nine
                                                // successful lookups and fails on the tenth. It sets
                                                // this name and skips the 28 lookups after it, so
                                                // the message reads "Missing required view with ID:
                                                // chart".
                                                missingId = "chart";
                                            }
                                        } else {
                                            missingId = "bottomHorizontalGuideline";
                                        }
                                    } else {
                                        missingId = "booksRecyclerView";
                                    }
                                } else {
                                    missingId = "bookReviewsTextView";
                                }
                            } else {
                                missingId = "bookReviewsEmptyTV";
                            }
                        } else {
                            missingId = "bookReviewsDiviver";
                        }
                    } else {
                        missingId = "badgeTextView";
                    }
                } else {
                    missingId = "badgeIconImageView";
                }
            } else {
                missingId = "badgeIconCardView";
            }
        } else {
            // The first lookup failed, so no other ID was searched.
            missingId = "analyticsProgressDiviver";
        }

        // Every non-returning path arrives here with missingId set, and String.concat appends it
        // to the fixed prefix, so the message ends with exactly one view name. Throwing here makes
        // the failure show at bind time rather than as a null field later.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    @NonNull
    public NestedScrollView getRootView() {
        // Returns the same object bind() received, now typed as NestedScrollView; after inflate()
        // it is the freshly inflated layout root.
        return this.rootView;
    }
}
