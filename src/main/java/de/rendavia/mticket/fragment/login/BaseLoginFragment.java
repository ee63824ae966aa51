/*
 * Builds a login screen that reads a username and password, hands the actual login to a subclass
 * through doLogin, and reacts to the outcome in onReceiveResult. onCreateView inflates the layout,
 * stores the widgets in the protected fields and then runs the configure methods. Most of these
 * helpers skip any widget the layout does not contain. A login attempt goes from onClick or
 * onEditorAction to onLogin, which checks the fields, stores the credentials in Session, disables
 * every button and calls doLogin; onReceiveResult re-enables the buttons and calls
 * onUserAuthentificationCorrect or onUserAuthentificationWrong. The forgot-password path shows a
 * progress dialog, runs a RequestTask and shows the server's message.
 */
package de.rendavia.mticket.fragment.login;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import de.rendavia.mticket.EosFragmentManager;
import de.rendavia.mticket.common.Preferences;
import de.rendavia.mticket.common.ServiceUtils;
import de.rendavia.mticket.common.Session;
import de.rendavia.mticket.fragment.BaseFragment;
import de.rendavia.mticket.fragment.customerdata.CustomerDataFragment;
import de.rendavia.mticket.fragment.web.register.RegisterFragment;
import de.rendavia.mticket.helper.EosViewUtils;
import de.rendavia.mticket.request.BaseHttpRequest;
import de.rendavia.mticket.services.BaseHttpService;
import de.rendavia.ticketkauf.backend.BackendManager;
import de.rendavia.ticketkauf.helper.EosInterfaces;
import de.rendavia.ticketkauf.password_forgot.ForgotPasswordRequest;
import de.rendavia.ticketkauf.password_forgot.ForgotPasswordResponse;
import de.rendavia.ticketkauf.requestbody.ProductPriceRequestBody;
import de.rendavia.ticketkauf.requestbody.ProductPurchaseRequestBody;
import de.rendavia.ticketkauf.service.RequestTask;
import de.rendavia.ticketkauf.service.TaskResult;
import de.rentero.mobile.android.mvv.R;

/**
 * Implements both listener interfaces itself, so the login and forgot-password buttons and the
 * password field's editor actions all land in this instance.
 */
public abstract class BaseLoginFragment extends BaseFragment implements
        View.OnClickListener, TextView.OnEditorActionListener {

    public static final String TAG = BaseLoginFragment.class.getSimpleName();

    /**
     * Evaluates to 101. onEditorAction compares incoming action ids against it, so it has to stay
     * the same id that configureVirtualKeyboard passes to setImeActionLabel.
     */
    protected static final int IME_ACTION_ID_CUSTOM = 100 + 1;

    /**
     * Request code sent with CustomerDataFragment in showRegisterFragment;
     * LoginFragment.onActivityResult checks for it.
     */
    public final static int REQUEST_REGISTRATION = 1;

    /**
     * Bundle keys written in onSaveInstanceState and read back in setEditTextContent.
     */
    public final static String USERNAME = "username";
    public final static String PASSWORD = "password";

    /**
     * Created in executeForgotPasswordRequest and dismissed in that request's callback; it stays
     * null until the first forgot-password request.
     */
    protected ProgressDialog mProgressDialog;

    protected EditText mEditTextUsername;
    protected EditText mEditTextPassword;
    protected CheckBox mCheckboxStayLoggedIn;
    /**
     * Any of these widget fields can be null if the layout lacks the view, which is why most
     * helpers below check for null first.
     */
    protected Button mButtonLogin,mButtonPasswordForgot;
    protected TextView mTextViewRegister;
    protected Button mButtonRegister, mButtonBuyUnregistered;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // The cast requires the layout's root to be a ScrollView; any other root type throws a
        // ClassCastException here.
        ScrollView rootView = (ScrollView) inflater.inflate(R.layout.fragment_login, container, false);

        mEditTextUsername = (EditText) rootView.findViewById(R.id.rentero_login_user);
        mEditTextPassword = (EditText) rootView.findViewById(R.id.rentero_login_pass);
        mCheckboxStayLoggedIn = (CheckBox) rootView.findViewById(R.id.rentero_login_chk_stay_logged_in);
        mButtonLogin = (Button) rootView.findViewById(R.id.rentero_login_btn_login);
        mButtonPasswordForgot = (Button) rootView.findViewById(R.id.rentero_login_btn_forgot_pwd);
        mTextViewRegister = (TextView) rootView.findViewById(R.id.rentero_login_textview_register);
        mButtonRegister = (Button) rootView.findViewById(R.id.rentero_login_btn_register);
        mButtonBuyUnregistered = (Button) rootView.findViewById(R.id.rentero_login_btn_buy_unregistered);

        // The configure calls must come after all the findViewById lookups, because they read the
        // fields filled above.
        configureVirtualKeyboard();
        configureLoginButton();
        configurePasswordForgotButton();
        configureRegisterButtons();
        configureBuyUnregisteredButton();
        configureCheckbox();
        // Both calls post a runnable with zero delay. The saved-state runnable is posted second
        // and runs later, so restored text replaces the stored username.
        setUserName();
        setEditTextContent(savedInstanceState);

        return rootView;
    }

    private void setUserName(){
        // Read the stored user name on a later pass of the main loop
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Falls back to an empty string when no username was stored, which leaves the
                // field empty.
                String username = Preferences.readString(getContext(), Preferences.PrefLabel.CUSTOMER_USERNAME, "");
                mEditTextUsername.setText(username);
            }
        }, 0);
    }

    protected void configureLoginButton() {
        if (mButtonLogin != null) {
            // Filter button color
            mButtonLogin.getBackground().setColorFilter(EosViewUtils.getThemeColor(mActivity, R.attr.rentero_login_screen_button_login_filter),
                    PorterDuff.Mode.MULTIPLY);
            // Routes clicks to this.onClick, which treats the login button's id as login and every
            // other id as forgot-password.
            mButtonLogin.setOnClickListener(this);
            // Also sets the enabled text colour, so the button starts in the same state that
            // enableAllButtons restores.
            enableLoginButton();
        }
    }

    protected void configurePasswordForgotButton() {
        if (mButtonPasswordForgot != null) {
            // Reuses the login button's colour-filter attribute rather than a separate one.
            mButtonPasswordForgot.getBackground().setColorFilter(EosViewUtils.getThemeColor(mActivity, R.attr.rentero_login_screen_button_login_filter),
                    PorterDuff.Mode.MULTIPLY);
            mButtonPasswordForgot.setOnClickListener(this);
            enablePasswordForgotButton();
        }
    }

    protected void configureVirtualKeyboard() {
        // Implement functions for virtual keyboard
        mEditTextPassword.setImeActionLabel(getResources().getString(R.string.login_btn_login),
                IME_ACTION_ID_CUSTOM);
        // Editor actions from the password field are handled by onEditorAction, which can start a
        // login from the keyboard.
        mEditTextPassword.setOnEditorActionListener(this);
    }

    protected void hideVirtualKeyboard() {
        // Move focus so virtual keyboard should hide
        mButtonLogin.requestFocus();

        // Focus is moved to the login button above before the keyboard is hidden through the
        // password field's window token.
        InputMethodManager inputManager = (InputMethodManager) mActivity
                .getSystemService(Context.INPUT_METHOD_SERVICE);

        // HIDE_NOT_ALWAYS hides the keyboard only when the user did not open it explicitly.
        inputManager.hideSoftInputFromWindow(
                mEditTextPassword.getWindowToken(),
                InputMethodManager.HIDE_NOT_ALWAYS);
    }

    protected void configureRegisterButtons() {
        if (mButtonRegister != null) {
            // filter textButton color
            mButtonRegister.getBackground().setColorFilter(EosViewUtils.getThemeColor(mActivity, R.attr.rentero_login_screen_button_register_filter),
                    PorterDuff.Mode.MULTIPLY);
            // Uses mRegisterListener instead of this, so register clicks never reach onClick's
            // login or forgot-password branches.
            mButtonRegister.setOnClickListener(mRegisterListener);
        }
        if (mTextViewRegister != null) {
            mTextViewRegister.setOnClickListener(mRegisterListener);
        }
    }

    /**
     * This field is initialised when the fragment is constructed, so it already exists when
     * onCreateView calls configureRegisterButtons. It hides the keyboard using the clicked view's
     * window token before switching screens.
     */
    private final View.OnClickListener mRegisterListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            showRegisterFragment();
        }
    };

    /**
     * The active backend decides between a web-view registration and the native customer-data
     * form.
     */
    private void showRegisterFragment() {
        // Register click
        if (BackendManager.getActiveBackend().usesWebviewRegistration()) {
            mFragmentManager.performFragmentTransaction(RegisterFragment.newInstance(), null, true,
                    EosFragmentManager.KEY_WEBVIEW);
        } else {
            // Passes this fragment and REQUEST_REGISTRATION along with the transaction;
            // LoginFragment.onActivityResult looks for that request code.
            mFragmentManager.performFragmentTransaction(new CustomerDataFragment(), this,
                    REQUEST_REGISTRATION, null, true, EosFragmentManager.KEY_REGISTER);
        }
    }

    protected void configureBuyUnregisteredButton() {
        if (mButtonBuyUnregistered != null) {
            // filter textButton color
            mButtonBuyUnregistered.getBackground().setColorFilter(EosViewUtils.getThemeColor(mActivity, R.attr.rentero_login_screen_button_buy_unregister_filter), PorterDuff.Mode.MULTIPLY);

            mButtonBuyUnregistered.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Toast.makeText(mActivity, "Not implemented yet", Toast.LENGTH_SHORT).show();
                }
            });

            // The click listener is attached before this check, so the button is only hidden, not
            // detached, when the anonymous type is "none".
            if (ServiceUtils.getAnonymousType(mActivity).equals("none")) {
                // No anonymous purchase: hide buy button
                hideBuyUnregisteredButton();
            }
        }
    }

    protected void configureCheckbox() {
        if (mCheckboxStayLoggedIn != null) {
            // Defaults to true when nothing is stored, so on first use the checkbox starts
            // checked.
            if (Preferences.readBoolean(mActivity, Preferences.PrefLabel.CUSTOMER_STAY_LOGGED_IN,
                    true)) {
                mCheckboxStayLoggedIn.setChecked(true);
            } else {
                mCheckboxStayLoggedIn.setChecked(false);
            }
        }
    }

    /**
     * onReceiveResult calls this after every result, undoing the disableAllButtons call that
     * onLogin makes before doLogin.
     */
    protected void enableAllButtons() {
        enableLoginButton();
        enableRegisterButtons();
        enableBuyUnregisteredButton();
        enablePasswordForgotButton();
    }

    protected void disableAllButtons() {
        disableLoginButton();
        disableRegisterButtons();
        disableBuyUnregisteredButton();
        disablePasswordForgotButton();
    }

    /**
     * Enabled and disabled states differ in text colour as well as in setEnabled. The disabled
     * colour comes from rentero_text_disabled.
     */
    protected void enableLoginButton() {
        if (mButtonLogin != null) {
            mButtonLogin.setEnabled(true);
            mButtonLogin.setTextColor(EosViewUtils.getThemeColor(mActivity, R.attr.rentero_login_screen_button_login_text));
        }
    }

    protected void enablePasswordForgotButton() {
        if (mButtonPasswordForgot != null) {
            mButtonPasswordForgot.setEnabled(true);
            mButtonPasswordForgot.setTextColor(EosViewUtils.getThemeColor(mActivity, R.attr.rentero_login_screen_button_login_text));
        }
    }
    /**
     * Once disabled, the login button also makes onEditorAction skip starting a login, while the
     * key event is still consumed.
     */
    protected void disableLoginButton() {
        if (mButtonLogin != null) {
            mButtonLogin.setEnabled(false);
            mButtonLogin.setTextColor(EosViewUtils.getThemeColor(mActivity, R.attr.rentero_text_disabled));
        }
    }
    protected void disablePasswordForgotButton() {
        if (mButtonPasswordForgot != null) {
            mButtonPasswordForgot.setEnabled(false);
            mButtonPasswordForgot.setTextColor(EosViewUtils.getThemeColor(mActivity, R.attr.rentero_text_disabled));
        }
    }


    /**
     * Covers both register views, because either one may be present in the layout.
     */
    protected void enableRegisterButtons() {
        if (mButtonRegister != null) {
            mButtonRegister.setEnabled(true);
            mButtonRegister.setTextColor(EosViewUtils.getThemeColor(mActivity, R.attr.rentero_login_screen_button_register_text));
        }
        if (mTextViewRegister != null) {
            mTextViewRegister.setEnabled(true);
            mTextViewRegister.setTextColor(EosViewUtils.getThemeColor(mActivity, R.attr.rentero_text));
        }
    }

    protected void disableRegisterButtons() {
        if (mButtonRegister != null) {
            mButtonRegister.setEnabled(false);
            mButtonRegister.setTextColor(EosViewUtils.getThemeColor(mActivity, R.attr.rentero_text_disabled));
        }
        if (mTextViewRegister != null) {
            mTextViewRegister.setEnabled(false);
            mTextViewRegister.setTextColor(EosViewUtils.getThemeColor(mActivity, R.attr.rentero_text_disabled));
        }
    }

    protected void enableBuyUnregisteredButton() {
        if (mButtonBuyUnregistered != null) {
            mButtonBuyUnregistered.setEnabled(true);
            mButtonBuyUnregistered.setTextColor(EosViewUtils.getThemeColor(mActivity, R.attr.rentero_login_screen_button_buy_unregister_text));
        }
    }

    protected void disableBuyUnregisteredButton() {
        if (mButtonBuyUnregistered != null) {
            mButtonBuyUnregistered.setEnabled(false);
            mButtonBuyUnregistered.setTextColor(EosViewUtils.getThemeColor(mActivity, R.attr.rentero_text_disabled));
        }
    }

    /**
     * GONE removes the views from layout, unlike the disable helpers, which keep them visible but
     * inactive.
     */
    protected void hideRegisterButtons() {
        if (mButtonRegister != null) {
            mButtonRegister.setVisibility(View.GONE);
        }
        if (mTextViewRegister != null) {
            mTextViewRegister.setVisibility(View.GONE);
        }
    }

    protected void showRegisterButtons() {
        if (mButtonRegister != null) {
            mButtonRegister.setVisibility(View.VISIBLE);
        }
        if (mTextViewRegister != null) {
            mTextViewRegister.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Visibility counterpart to enable/disablePasswordForgotButton; neither helper is called in
     * this class.
     */
    protected void showPasswordForgotButtonVisibility() {
        if(mButtonPasswordForgot != null){
            mButtonPasswordForgot.setVisibility(View.VISIBLE);
        }
    }
    protected void hidePasswordForgotButtonVisibility() {
        if(mButtonPasswordForgot != null){
            mButtonPasswordForgot.setVisibility(View.GONE);
        }
    }

    protected void hideBuyUnregisteredButton() {
        if (mButtonBuyUnregistered != null) {
            mButtonBuyUnregistered.setVisibility(View.GONE);
        }
    }

    protected void showBuyUnregisteredButton() {
        if (mButtonBuyUnregistered != null) {
            mButtonBuyUnregistered.setVisibility(View.VISIBLE);
        }
    }

    /**
     * savedInstanceState is null on first creation, so nothing is restored then. The delayed post
     * lets this restore run after setUserName's runnable.
     */
    protected void setEditTextContent(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            final Bundle argsCopy = savedInstanceState;
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Each key is restored on its own, and a missing key leaves its field
                    // untouched. The selection is set to the text length, so the cursor ends up
                    // after the last character.
                    if(argsCopy.getString(USERNAME) != null) {
                        mEditTextUsername.setText(argsCopy.getString(USERNAME));
                        mEditTextUsername.setSelection(argsCopy.getString(USERNAME).length());
                    }
                    if(argsCopy.getString(PASSWORD) != null) {
                        mEditTextPassword.setText(argsCopy.getString(PASSWORD));
                        mEditTextPassword.setSelection(argsCopy.getString(PASSWORD).length());
                    }
                }
            }, 0);
        }
    }

    @Override
    protected void setNavigation() {
        // An empty headline is set here; LoginFragment calls super and then sets its own headline.
        mNavigationController.setHeadline("");
        mNavigationController.triggerProgressBar(false);
        mNavigationController.hideButtons();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // The username is read before branching because both the login and the forgot-password
        // paths need it.
        String username = mEditTextUsername.getText().toString();
        // Only the login and forgot-password buttons are registered with this listener, so the
        // else branch covers the forgot-password button. onEditorAction also calls this method
        // with mButtonLogin.
        if (id == R.id.rentero_login_btn_login) {
            String password = mEditTextPassword.getText().toString();
            boolean rememberLogin = mCheckboxStayLoggedIn.isChecked();
            onLogin(username, password, rememberLogin);
        } else {
            onForgotPassword(username);
        }
    }
    protected void onForgotPassword(String username) {
        // Blank input such as "  " trims to length 0 and opens the username dialog. That dialog
        // calls back into this method, so an empty entry opens the dialog again.
        if(username == null || username.trim().length()<=0){
            showGetUsernameDialog();
        }
        else{
            executeForgotPasswordRequest(username);
        }

    }
    private void executeForgotPasswordRequest(String username) {
        BaseHttpRequest request = new ForgotPasswordRequest(mActivity, username);
        RequestTask<ForgotPasswordResponse> task = new RequestTask<>(new RequestTask.OnRequestResultListener<ForgotPasswordResponse>(){

            @Override
            public void onRequestResult(TaskResult<ForgotPasswordResponse> response) {
                // The dialog is dismissed first, whatever the outcome. A null response, or one
                // without a message, shows nothing further.
                mProgressDialog.dismiss();
                if (response != null && response.getResponseObject() != null && response.getResponseObject().hasMessage()){
                    showForgotPasswordMessageDialog(response.getResponseObject().getMessage());
                }
            }
        }
        );

        String title =  mActivity.getString(R.string.dialog_progress_wait_title);
        String message = mActivity.getString(R.string.dialog_customer_forgot_password);

        // The progress dialog is shown before the task starts, so the callback always has a dialog
        // to dismiss.
        mProgressDialog = ProgressDialog.show(mActivity, title, message);

        task.execute(request);
    }
    private void showForgotPasswordMessageDialog(String message){
        new android.app.AlertDialog.Builder(mActivity)
        .setMessage(message)
        .setPositiveButton(R.string.dialog_set, null)
        .show();
    }

    /**
     * A new EditText is created for each dialog, so earlier input is not carried over.
     */
    private void showGetUsernameDialog(){
        final EditText et = new EditText(getActivity());

        new android.app.AlertDialog.Builder(getActivity())
                .setTitle("Bitte geben Sie ihren Nutzernamen ein")
                .setView(et)
                .setPositiveButton(R.string.dialog_set, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        String input = et.getText().toString();
                        onForgotPassword(input);
                    }
                })
                .setNegativeButton(R.string.dialog_cancel, null)
                .show();
    }
    protected void onLogin(String username, String password, boolean rememberLogin) {
        // Login onClick
        if (!username.equals("") && !password.equals("")) {
            // Credentials go to Session before doLogin, and the buttons are disabled so a second
            // tap cannot start another login until onReceiveResult re-enables them.
            Session.saveAuthenticationData(getContext(), username, password, rememberLogin);
            disableAllButtons();
            doLogin(username, password, rememberLogin);
            mNavigationController.triggerProgressBar(true);
            hideVirtualKeyboard();
        } else {
            // The two checks are separate, so when both fields are empty each one gets its own
            // required-field error.
            if (username.equals("")) {
                mEditTextUsername.setError(mActivity.getResources().getString(R.string.field_required));
            }
            if (password.equals("")) {
                mEditTextPassword.setError(mActivity.getResources().getString(R.string.field_required));
            }
        }
    }

    /**
     * Implementations start the login work; LoginFragment starts a service with mResultReceiver,
     * and the outcome comes back through onReceiveResult.
     */
    protected abstract void doLogin(String username, String password, boolean rememberLogin);

    /**
     * Called when an editor action has been performed. Automatically call click
     * on login button when Button in keyboard is pressed.
     *
     * @return true if consumed. false if not.
     */
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean handled = false;
        // Matches the custom id, DONE, or an Enter key-down. An Enter key-up matches none of
        // these, so it returns false.
        if ((actionId == IME_ACTION_ID_CUSTOM)
                || (actionId == EditorInfo.IME_ACTION_DONE)
                || (event != null && event.getAction() == KeyEvent.ACTION_DOWN
                && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
            if (mButtonLogin.isEnabled()) {
                onClick(mButtonLogin);
            }
            // Returns true even when the login button is disabled, so the action is consumed while
            // a login is in progress.
            handled = true;
        }
        return handled;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Nothing is saved while the fragment is not visible, and setEditTextContent then finds no
        // keys to restore.
        if (this.isVisible()) {
            outState.putString(USERNAME, mEditTextUsername.getText().toString());
            outState.putString(PASSWORD, mEditTextPassword.getText().toString());
            outState.putParcelable(ProductPurchaseRequestBody.TAG, ProductPurchaseRequestBody.getInstance());
            outState.putParcelable(ProductPriceRequestBody.TAG, ProductPriceRequestBody.getInstance());
        }
    }

    @Override
    public void onReceiveResult(int resultCode, Bundle resultData) {
        // Runs for every result code, so the buttons come back whether the login succeeded or not.
        enableAllButtons();
        mNavigationController.triggerProgressBar(false);

        if (resultCode == BaseHttpService.ServiceResult.OK.key) {
            onUserAuthentificationCorrect();
        } else {
            // Only a response_code of 401 logs the user out. A failure such as code 500 triggers
            // neither handler and leaves Session untouched.
            if(resultData!=null && resultData.containsKey("response_code") && resultData.getInt("response_code")==401)
            onUserAuthentificationWrong();
        }
        // The superclass is called after the login handlers have run.
        super.onReceiveResult(resultCode, resultData);
    }

    public void onUserAuthentificationWrong() {
        Session.logout(mActivity);
    }

    protected void onUserAuthentificationCorrect() {
        // The Session login happens only while the fragment is visible.
        if (this.isVisible()) {
            Session.login(getContext());
        }
    }

    @Override
    public void onDestroyView() {
        // If the hosting activity implements the error-listener interface, mService's error
        // listener is pointed at the activity before this view goes away.
        if (getActivity() instanceof EosInterfaces.OnErrorOccuredListener) {
            mService.setOnErrorOccuredListener((EosInterfaces.OnErrorOccuredListener) getActivity());
        }
        super.onDestroyView();
    }
}
