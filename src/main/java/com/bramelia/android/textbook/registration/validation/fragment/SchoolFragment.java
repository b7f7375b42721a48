/*
 * Runs the last registration step, where the user narrows a state, then a district, then a school,
 * and then submits the whole form. onCreateView starts loading states and the districts for the
 * initial state id, and it chains the spinners through their listeners. A state choice reloads
 * districts, a district choice searches schools in the current state, and a school choice records
 * the school id, city and state in the RegistrationForm. verifyStep blocks until a school is
 * picked. onCompleteClicked posts every gathered field, judges the reply text, and on success logs
 * the sign-up and signs the user in.
 */
package com.bramelia.android.textbook.registration.validation.fragment;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;

import com.bramelia.android.IdResources;
import com.bramelia.android.LayoutIds;
import com.bramelia.android.StringIds;
import com.bramelia.android.login.register.view.activity.RegistrationActivity;
import com.bramelia.android.account.Account;
import com.bramelia.android.loginhelper.LoginHelper;
import com.bramelia.android.textbook.api.ApiClient;
import com.bramelia.android.textbook.api.RegistrationForm;
import com.bramelia.android.textbook.api.TextbooksClient;
import com.bramelia.android.textbook.api.model.District;
import com.bramelia.android.textbook.api.model.School;
import com.bramelia.android.textbook.api.model.SchoolQuery;
import com.bramelia.android.textbook.api.model.State;
import com.bramelia.android.textbook.api.service.DistrictService;
import com.bramelia.android.textbook.api.service.RegisterService;
import com.bramelia.android.textbook.api.service.SchoolService;
import com.bramelia.android.textbook.api.service.StateService;
import com.bramelia.android.util.AppUtils;
import com.bramelia.android.util.DialogUtils;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.stepstone.stepper.StepperLayout;
import com.stepstone.stepper.VerificationError;

import java.io.IOException;
import java.util.List;

import okhttp3.MultipartBody;

import retrofit2.Response;

public class SchoolFragment extends Fragment implements com.stepstone.stepper.BlockingStep {

    /**
     * Becomes true on the first school selection and is never cleared here; verifyStep reads it.
     */
    boolean schoolSelected = false;
    private Context context;
    /**
     * Starts at 1, so the districts for that id load before any state is chosen; the state
     * listener overwrites it, and district and school selections read the latest value.
     */
    private int selectedStateId = 1;
    Spinner stateSpinner;
    Spinner districtSpinner;
    Spinner schoolSpinner;
    RegistrationForm callback;
    /**
     * The services are created lazily by the ensure methods, once per fragment instance; the three
     * lookup services come from ApiClient, while the registration service comes from
     * TextbooksClient.
     */
    StateService stateService;
    DistrictService districtService;
    SchoolService schoolService;
    RegisterService registrationService;
    FirebaseAnalytics analytics;

    private void ensureStateService() {
        if (stateService == null) {
            stateService = ApiClient.getClient().create(StateService.class);
        }
    }

    private void loadStates() {
        ensureStateService();
        stateService.getStates().enqueue(new retrofit2.Callback<List<State>>() {
            @Override
            public void onResponse(retrofit2.Call<List<State>> call, Response<List<State>> response) {
                // A null or empty list leaves the spinner's current adapter unchanged; a failure
                // is only logged.
                if (response.body() == null || response.body().isEmpty()) {
                    return;
                }

                ArrayAdapter<State> arrayAdapter =
                        new ArrayAdapter<>(context,
                                android.R.layout.simple_dropdown_item_1line,
                                response.body());
                stateSpinner.setAdapter(arrayAdapter);
            }

            @Override
            public void onFailure(retrofit2.Call<List<State>> call, Throwable t) {
                Log.d("SchoolFragment", "onFailure: " + t.toString());
            }
        });
    }

    private void ensureDistrictService() {
        if (districtService == null) {
            districtService = ApiClient.getClient().create(DistrictService.class);
        }
    }

    private void loadDistricts(int selectedStateId) {
        ensureDistrictService();
        districtService.getDistricts(selectedStateId).enqueue(new retrofit2.Callback<List<District>>() {
            @Override
            public void onResponse(retrofit2.Call<List<District>> call, Response<List<District>> response) {
                if (response.body() == null || response.body().isEmpty()) {
                    return;
                }

                ArrayAdapter<District> arrayAdapter =
                        new ArrayAdapter<>(context,
                                android.R.layout.simple_spinner_dropdown_item,
                                response.body());
                districtSpinner.setAdapter(arrayAdapter);

                // isSelected is the view's selected state, not an item choice; when that state is
                // not set, position 0 is selected so the first district is chosen.
                if (!districtSpinner.isSelected()) {
                    districtSpinner.setSelection(0);
                }
            }

            @Override
            public void onFailure(retrofit2.Call<List<District>> call, Throwable t) {
                Log.d("SchoolFragment", "onFailure: " + t.toString());
            }
        });
    }

    private void ensureSchoolService() {
        if (schoolService == null) {
            schoolService = ApiClient.getClient().create(SchoolService.class);
        }
    }

    /**
     * city and limit may be null, while district is always a concrete id.
     */
    private void loadSchools(String searchTerm, Integer city, Integer state, int district, Integer limit) {
        ensureSchoolService();
        SchoolQuery query = new SchoolQuery(searchTerm, city, state, district, limit);
        schoolService.searchSchools(query)
                .enqueue(new retrofit2.Callback<List<School>>() {
                    @Override
                    public void onResponse(retrofit2.Call<List<School>> call, Response<List<School>> response) {
                        if (response.body() == null || response.body().isEmpty()) {
                            return;
                        }

                        // Schools use a multiline item layout, with android.R.id.text1 as the text
                        // view inside it.
                        ArrayAdapter<School> arrayAdapter =
                                new ArrayAdapter<>(context,
                                        LayoutIds.spinner_item_multiline, android.R.id.text1,
                                        response.body());
                        schoolSpinner.setAdapter(arrayAdapter);
                    }

                    @Override
                    public void onFailure(retrofit2.Call<List<School>> call, Throwable t) {
                        Log.d("SchoolFragment", "onFailure: " + t.toString());
                    }
                });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(LayoutIds.school_fragment, container, false);

        stateSpinner = (Spinner) view.findViewById(IdResources.register_state_spinner);
        districtSpinner = (Spinner) view.findViewById(IdResources.register_district_spinner);
        schoolSpinner = (Spinner) view.findViewById(IdResources.register_school_spinner);

        // These loads are only enqueued here; their adapters are set when the replies arrive,
        // after the listeners below are in place.
        loadStates();
        loadDistricts(selectedStateId);

        setupSchoolListener();
        setupDistrictListener();
        setupStateListener();

        ((RegistrationActivity) getActivity()).
                getStepperLayout().
                setCompleteButtonVerificationFailed(true);

        return view;
    }

    private void setupDistrictListener() {
        districtSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parentView, View view, int position, long id) {
                // The selected item is cast to District, so the adapter must hold District items,
                // as loadDistricts provides.
                District district = (District) parentView.getSelectedItem();
                int districtId = district.getId();
                // Schools are filtered by the latest selectedStateId and this district, with an
                // empty search term and no city or limit.
                loadSchools("", null, selectedStateId, districtId, null);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }

        });
    }

    private void setupSchoolListener() {
        schoolSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parentView, View view, int position, long id) {
                School school = (School) parentView.getItemAtPosition(position);
                callback.setSchoolId(String.valueOf(school.getId()));
                // The school's city name becomes the form's city, so getCity is expected to be
                // non-null.
                callback.setCity(school.getCity().getName());
                // The schools were searched within selectedStateId, so the form has a state even
                // when the state list failed or has not come yet.
                callback.setStateId(String.valueOf(selectedStateId));
                // Setting the flag and clearing the button's failed look together keep verifyStep
                // and the complete button in agreement.
                schoolSelected = true;
                ((RegistrationActivity) getActivity()).getStepperLayout().setCompleteButtonVerificationFailed(false);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }

        });
    }

    private void setupStateListener() {
        stateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parentView, View view, int position, long id) {
                State state = (State) parentView.getSelectedItem();
                // selectedStateId is updated before loadDistricts, so later district selections
                // search for schools in the new state.
                selectedStateId = state.getId();
                loadDistricts(selectedStateId);
                // Writes the state id into the form right away, before any school is chosen.
                callback.setStateId(String.valueOf(selectedStateId));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }

        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // This one instance is reused for the sign-up, login and failure events.
        analytics = FirebaseAnalytics.getInstance(context);
        if (this.context == null) {
            this.context = context;
        }

        if (context instanceof RegistrationForm)
            callback = (RegistrationForm) context;
    }

    @Override
    public void onBackClicked(StepperLayout.OnBackClickedCallback callback) {
        callback.goToPrevStep();
    }

    // Sends the collected registration data and logs the new user in on success
    @Override
    public void onCompleteClicked(final StepperLayout.OnCompleteClickedCallback callback) {
        // Part values come from the form: username, email and password from the account step, full
        // name, contact and IC from the personal step, and state, school id and city from this
        // step's listeners.
        MultipartBody.Builder formBuilder = new MultipartBody.Builder();
        formBuilder.setType(MultipartBody.FORM);
        formBuilder.addFormDataPart("api_signature", "abcdefghijklmnopqrstuvwxyz0123456789");

        formBuilder.addFormDataPart("username", this.callback.getUsername());
        formBuilder.addFormDataPart("email", this.callback.getEmail());
        formBuilder.addFormDataPart("password", this.callback.getPassword());
        formBuilder.addFormDataPart("fullname", this.callback.getFullname());
        formBuilder.addFormDataPart("contact_no", this.callback.getContact());
        formBuilder.addFormDataPart("icno", this.callback.getIc());
        formBuilder.addFormDataPart("state", this.callback.getState());
        formBuilder.addFormDataPart("school_id", this.callback.getSchoolId());
        formBuilder.addFormDataPart("city", this.callback.getCity());

        MultipartBody requestBody = formBuilder.build();

        ensureRegistrationService();
        // The reply is typed as Object, so the branches below test the text of the body's toString
        // rather than fields.
        registrationService.registerAccount(requestBody).enqueue(new retrofit2.Callback<Object>() {
            @Override
            public void onResponse(retrofit2.Call<Object> call, final Response<Object> response) {
                Log.d("SchoolFragment", "onResponse: " + response.body());
                if (response.body() != null) {

                    // Any body whose text contains "error=" is reported as an email already in
                    // use, whatever the actual error.
                    if (response.body().toString().contains("error=")) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Log.d("SchoolFragment", "run: " + response.body());
                                showSnackbar("Email already in use!");
                            }
                        });
                    } else {
                        // Success needs both "user_id" and "password" in the body text. Otherwise
                        // this returns early and callback.complete() is never reached.
                        if (!response.body().toString().contains("user_id") || !response.body().toString().contains("password")) {
                            return;
                        }
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Bundle bundle = new Bundle();
                                bundle.putString(FirebaseAnalytics.Param.METHOD, "username");
                                analytics.logEvent(FirebaseAnalytics.Event.SIGN_UP, bundle);
                                showRegistrationSuccess();
                                hideKeyboard();
                            }
                        });
                        // Runs right after the success UI is posted, using the email stored as the
                        // username and the password taken from the confirmation field.
                        autoLogin(SchoolFragment.this.callback.getUsername(), SchoolFragment.this.callback.getPassword());
                    }

                    // Reached by both the error= branch and the success branch, letting the
                    // stepper finish.
                    callback.complete();
                } else {

                    // With no body, the error body text is logged as failed_sign_up, and "unknown"
                    // remains if reading it throws; complete() is not called, so the stepper stays
                    // on this step.
                    String message = "unknown";

                    try {
                        message = response.errorBody().string();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    Bundle bundle = new Bundle();
                    bundle.putString("msg", message);
                    analytics.logEvent("failed_sign_up", bundle);
                    showSnackbar("Unknown Error, contact support.");
                }
            }

            @Override
            public void onFailure(retrofit2.Call<Object> call, Throwable t) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showSnackbar("Failed, please check your internet connection!");
                    }
                });
                // A network failure shows a message and still completes the stepper.
                callback.complete();
            }
        });
    }

    private void autoLogin(String username, String password) {
        LoginHelper.LoginListener loginListener = new LoginHelper.LoginListener() {
            // Created on the first showLoading call and reused afterwards; hideLoading dismisses
            // it only if it exists.
            private Dialog loadingDialog;

            @Override
            public void showLoading() {
                if (loadingDialog == null) {
                    final String title = SchoolFragment.this.getString(StringIds.login_authenticate_loading);
                    loadingDialog = DialogUtils.createProgressDialog(context, title);
                }
                loadingDialog.show();
            }

            @Override
            public void onError(final int errorCode, final String errorMessage) {
                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.METHOD, "username");
                bundle.putString("msg", errorMessage);
                analytics.logEvent("failed_login", bundle);
                // A login failure is logged with its message and shown in an OK dialog, even
                // though registration itself already succeeded.
                DialogUtils.showOkDialog(context,
                        SchoolFragment.this.getString(StringIds.login_authenticate_error_title), errorMessage);
            }

            @Override
            public void onSuccess(Account account) {
                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.METHOD, "username");
                analytics.logEvent(FirebaseAnalytics.Event.LOGIN, bundle);
                // Hands the account to LoginHelper.completeLogin with the activity, null as the
                // third argument and "subscribe" as the last.
                LoginHelper.completeLogin(getActivity(), account, null, "subscribe");
            }

            @Override
            public void hideLoading() {
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }
            }
        };

        // The device UUID is passed with the credentials to loginWithPassword.
        String uuid = AppUtils.getDeviceUuid(context);
        LoginHelper.loginWithPassword(context, loginListener, username, password, uuid);
    }

    /**
     * Left empty because this step finishes with Complete, not Next.
     */
    @Override
    public void onNextClicked(StepperLayout.OnNextClickedCallback callback) {

    }

    private void showRegistrationSuccess() {
        // requireView throws IllegalStateException if the fragment's view is gone; the snackbar
        // anchors to the coordinator layout found in that view.
        View layout = requireView().findViewById(IdResources.myCoordinatorLayout);

        Snackbar snackbar = Snackbar.make(layout, "Registration Successful!", Snackbar.LENGTH_SHORT);
        snackbar.show();
    }

    private void ensureRegistrationService() {
        if (registrationService == null) {
            registrationService = TextbooksClient.getClient().create(RegisterService.class);
        }
    }

    private void hideKeyboard() {
        // Skipped when nothing has focus, since the window token comes from the focused view.
        if (getActivity().getCurrentFocus() != null) {
            InputMethodManager inputMethodManager =
                    (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
        }
    }

    private void showSnackbar(String text) {
        View layout = requireView().findViewById(IdResources.myCoordinatorLayout);

        Snackbar snackbar = Snackbar.make(layout, text, Snackbar.LENGTH_SHORT);
        snackbar.show();
    }

    @Override
    public void onError(VerificationError error) {

    }

    // Blocks the step until a school has been picked; null lets it pass
    @Override
    public VerificationError verifyStep() {
        // The message is shown on each failed check; once a school has been chosen, the step
        // always passes.
        if (!schoolSelected) {
            showSnackbar("Select your school from the list!");
            return new VerificationError("SCHOOL_NOT_SELECTED");
        }
        return null;
    }

    @Override
    public void onSelected() {

    }

}
