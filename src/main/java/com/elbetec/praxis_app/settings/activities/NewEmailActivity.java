/*
 * Runs the two-step change of a patient's e-mail address during registration: the user enters an
 * address, the backend sends a code to it, and the user confirms that code. The page holds two
 * panels, one for the address and one for the code, and only one is shown at a time; `onCreate`
 * picks the starting panel from two stored preference values. Each button feeds an RxJava chain
 * that validates its form, shows a progress dialog, posts the request and handles the reply on the
 * main thread. `savedEmail` and `progressDialog` are shared by both chains. A confirmed code hands
 * its token and the address to `RegisterDispatcher` and moves to the next registration step.
 */
package com.elbetec.praxis_app.settings.activities;

import a4.d_2;
import a4.e_2;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ScrollView;

import androidx.appcompat.app.AlertDialog;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaDisplay;
import com.facebook.yoga.YogaEdge;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.elbetec.praxis_app.R;
import com.elbetec.praxis_app.account.activities.BackendInfoActivity;
import com.elbetec.praxis_app.core.activities.TextViewActivity;
import com.elbetec.praxis_app.core.activities.ToolbarActivity;
import com.elbetec.praxis_app.core.events.AppMessageEvent;
import com.elbetec.praxis_app.core.services.NetworkingService;
import com.elbetec.praxis_app.form.Form;
import com.elbetec.praxis_app.form.field.Field;
import com.elbetec.praxis_app.form.field.ListField;
import com.elbetec.praxis_app.form.field.StringField;
import com.elbetec.praxis_app.form.validator.EmailValidator;
import com.elbetec.praxis_app.form.validator.NotemptyValidator;
import com.elbetec.praxis_app.register.RegisterDispatcher;
import com.elbetec.praxis_app.ui.GreenButton;
import com.elbetec.praxis_app.ui.YToolbarTextButton;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import de.monks.libs.layout.b_2;
import de.monks.libs.layout.t_2;
import de.monks.libs.layout.w_2;

import java.lang.reflect.Type;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * `root`, `toolbar` and `disposables` are not declared here and come from `ToolbarActivity`;
 * `root` is the tree into which every panel below is appended.
 */
public class NewEmailActivity extends ToolbarActivity {

    /**
     * Key under which the token from a successful confirmation is stored in `RegisterDispatcher`.
     */
    public static final String EMAIL_CONFIRMATION_TOKEN = "email_confirmation_token";
    /**
     * Key under which the confirmed address is stored in `RegisterDispatcher`, next to the token.
     */
    public static final String SAVED_EMAIL_ADDRESS = "email_address";
    /**
     * Preference key for the time in milliseconds of the last send that got a 2xx reply;
     * `onCreate` compares it against a 20-hour window.
     */
    public static final String NEW_EMAIL_SENT_LMD = "pa_nes_lmd";

    /**
     * Used both as a preference key and as a saved-state key for the address the code was sent to.
     */
    public static final String CURRENT_NEW_EMAIL_TAG = "pa_cne_tag";

    /**
     * Name of the address field. Later lookups use the literal "mail", so both must stay equal.
     */
    final private String MAIL = "mail";

    private Form frm;
    private t_2 mailInputLo;
    private Form confirmForm;
    private t_2 codeInputLo;
    /**
     * Starts as an empty string rather than null, so the `isEmpty` checks and `toUpperCase` calls
     * below can run before any address is known.
     */
    private String savedEmail = "";
    private w_2 codeReadyTitle;

    /**
     * Shared by both click chains; every result and error path dismisses it only if it is still
     * showing.
     */
    ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeps the soft keyboard closed when the page opens, even though the page holds input
        // fields.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        /* toolbar button for reporting problems */
        YToolbarTextButton b = new YToolbarTextButton(this);
        // Adds a toolbar button that opens a dialog with two buttons: one only closes the dialog,
        // the other opens `TextViewActivity` with the "help" page.
        b.setCaption("Problem?");
        toolbar.addRightButton(b);
        b.setOnClickListener(v -> {
            AlertDialog.Builder b1 = new AlertDialog.Builder(this);
            b1.setTitle(e_2.c("alert_problem_title"));
            b1.setMessage(e_2.c("alert_problem_message"));
            b1.setPositiveButton(e_2.c("ok"), (dialog, which) -> dialog.cancel());
            b1.setNegativeButton(e_2.c("Support kontaktieren"), (dialog, which) -> {
                Intent intent = new Intent(this, TextViewActivity.class);
                intent.putExtra("view_url", "help");
                startActivity(intent);
                dialog.cancel();
            });
            b1.show();
        });

        /* build the page's layout */
        ScrollView sv = new ScrollView(this);
        // The `ScrollView` is wrapped and appended to `root`, so the content below scrolls as one.
        t_2 scroll = new t_2(sv);
        root.appendChild(scroll);

        t_2 lo = new t_2(this);
        lo.setPadding(YogaEdge.TOP, b_2.c(20));
        lo.setPadding(YogaEdge.BOTTOM, b_2.c(20));
        lo.setPadding(YogaEdge.HORIZONTAL, b_2.c(10));
        scroll.appendChild(lo);

        // Holds the label, address form and send button; it and `codeInputLo` are toggled opposite
        // to each other.
        this.mailInputLo = new t_2(this);
        lo.appendChild(this.mailInputLo);

        w_2 mailLabel = new w_2(this);
        mailLabel.g(e_2.c("new_email_to_register_hint"));
        mailLabel.applyStyles("label.colored");
        mailLabel.setMargin(YogaEdge.HORIZONTAL, b_2.c(16));
        mailLabel.setMargin(YogaEdge.BOTTOM, b_2.c(20));
        mailInputLo.appendChild(mailLabel);

        this.frm = new Form();
        this.frm.controlset = "whitefields";
        // Validators are added empty-check first, then address format. The input type requests an
        // e-mail keyboard.
        frm.addField(new StringField(MAIL, "")
                .setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)
                .setCaption("")
                .setPlaceholder(e_2.c("email_address"))
                .addValidator(new NotemptyValidator())
                .addValidator(new EmailValidator()));

        // The form's layout spans the full width up to a cap of `b_2.c(360)`, centred like the
        // button below it.
        t_2 frmLo = this.frm.createYlayouts(this);
        frmLo.setWidthPercent(100);
        frmLo.setMaxWidth(b_2.c(360));
        frmLo.setAlignSelf(YogaAlign.CENTER);
        frmLo.setPadding(YogaEdge.TOP, b_2.topInset());
        frmLo.setPadding(YogaEdge.BOTTOM, b_2.c(10));
        this.mailInputLo.appendChild(frmLo);

        GreenButton button1 = new GreenButton(this);
        button1.setCaption(e_2.c("ok"), false);
        // The click chain is wired before the button's layout is taken, so taps are handled once
        // the button is shown.
        sendEmailClickHandler(button1);

        //add button to layout
        t_2 mailBuutonLo = button1.getLayout();
        mailBuutonLo.setAlignSelf(YogaAlign.CENTER);
        mailBuutonLo.setWidthPercent(100);
        mailBuutonLo.setMaxWidth(b_2.c(360));
        mailBuutonLo.setHeight(b_2.c(46));
        mailInputLo.appendChild(mailBuutonLo);

        this.codeInputLo = new t_2(this);
        this.codeInputLo.setDisplay(YogaDisplay.NONE);
        lo.appendChild(this.codeInputLo);

        // we show the UI with the code input if a) new e-mail has already been requested 
        // and b) the request was less than 20 hours ago
        boolean showEmailCodeInput = false;
        // The default of 0 makes the window test fail when nothing was sent yet; if the
        // preferences are null, the address panel stays and `savedEmail` stays empty.
        long newEMailSentLmd = 0;
        SharedPreferences p = b4.a_2.k();
        if(p != null) {
           newEMailSentLmd = p.getLong(NEW_EMAIL_SENT_LMD, 0);
           // 20 * 60 * 60 * 1000 is 72,000,000 ms. A send stored 5 hours ago gives 18,000,000,
           // which is below the limit, so the code panel is chosen. A stored 0 gives the full
           // current epoch time, which is far above it.
           if((new Date().getTime() - newEMailSentLmd) < 20 * 60 * 60 * 1000) {
                showEmailCodeInput = true;
           }
           this.savedEmail = p.getString(CURRENT_NEW_EMAIL_TAG, "");
        }


        this.codeReadyTitle = new w_2(this);
        // Built from whatever address is known now, possibly empty. The send success path rebuilds
        // it with the new address.
        codeReadyTitle.g(e_2.d("email_code_ready_title", savedEmail.toUpperCase()));
        codeReadyTitle.applyStyles("label.colored.bold");
        codeReadyTitle.setMargin(YogaEdge.HORIZONTAL, b_2.c(16));
        codeReadyTitle.setMargin(YogaEdge.BOTTOM, b_2.c(20));
        codeInputLo.appendChild(codeReadyTitle);

        w_2 codeLabel = new w_2(this);
        codeLabel.g(e_2.c("email_code_ready_hint"));
        codeLabel.applyStyles("label.colored");
        codeLabel.setMargin(YogaEdge.HORIZONTAL, b_2.c(16));
        codeLabel.setMargin(YogaEdge.BOTTOM, b_2.c(20));

        this.confirmForm = new Form();
        this.confirmForm.controlset = "whitefields";
        // The code field only checks that it is not empty; spaces are removed later, when it is
        // sent.
        confirmForm.addField(new StringField("email_confirmation_code", "")
                .setCaption("")                
                .setPlaceholder(e_2.c("email_confirmation_code_input"))
                .addValidator(new NotemptyValidator()));

        t_2 confirmFrmLo = this.confirmForm.createYlayouts(this);
        confirmFrmLo.setPadding(YogaEdge.TOP, b_2.c(1));
        confirmFrmLo.setPadding(YogaEdge.BOTTOM, b_2.c(10));
        codeInputLo.appendChild(confirmFrmLo);

        GreenButton confirmEmailButton = new GreenButton(this);
        confirmEmailButton.setCaption(e_2.c("confirm"), false);
        confirmEmailClickHandler(confirmEmailButton);
        t_2 confirmBuuttonLo = confirmEmailButton.getLayout();
        confirmBuuttonLo.setAlignSelf(YogaAlign.CENTER);
        confirmBuuttonLo.setWidthPercent(100);
        confirmBuuttonLo.setMaxWidth(b_2.c(360));
        confirmBuuttonLo.setHeight(b_2.c(46));
        codeInputLo.appendChild(confirmBuuttonLo);

        // Both are needed: a stored address with a send older than 20 hours still opens the
        // address panel.
        if(!(savedEmail.isEmpty()) && showEmailCodeInput) {
            this.codeInputLo.setDisplay(YogaDisplay.FLEX);
            this.mailInputLo.setDisplay(YogaDisplay.NONE);
        }
        

        // label to switch back to entering a new e-mail address
        w_2 reEnterMailLabel = new w_2(this);
        reEnterMailLabel.g(e_2.c("email_reenter_hint"));
        reEnterMailLabel.applyStyles("label.colored");
        reEnterMailLabel.setMargin(YogaEdge.HORIZONTAL, b_2.c(16));
        reEnterMailLabel.setMargin(YogaEdge.TOP, b_2.c(32));

        // Lets the user go back to the address panel and request a new code. It is followed by the
        // same `root.applyToChildren()` call the send success path makes after switching panels.
        reEnterMailLabel.view.setOnClickListener(view->{
            this.codeInputLo.setDisplay(YogaDisplay.NONE);
            this.mailInputLo.setDisplay(YogaDisplay.FLEX);
            this.root.applyToChildren();
        }); 

        this.codeInputLo.appendChild(reEnterMailLabel);

        // Layout listeners are attached before the view is added, so `onFirstLayoutPass` and
        // `onLayoutChange` receive the sizes.
        this.attachLayoutListeners();
        // ...and add it into the content view
        addContentView(root.view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }
    
    @Override
    protected void onResume() {
        super.onResume();
    }

    
    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Recomputes the whole tree for the first measured size and applies it.
     */
    @Override
    protected void onFirstLayoutPass(int width, int height) {
        super.onFirstLayoutPass(width, height);
        root.calculateLayout(width, height);
        root.apply();

    }

    /**
     * Repeats the calculation for every later size change, such as rotation, so the width caps and
     * centring stay right.
     */
    @Override
    protected void onLayoutChange(int width, int height) {
        super.onLayoutChange(width, height);
        root.calculateLayout(width, height);
        root.apply();
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Each form's values are stored as one JSON object string; `restoreValuesFromJSon` reads
        // that format back.
        if(this.frm != null) {
            HashMap<String, String> frmData = this.frm.getValues();
            outState.putString("saved_form_data", new JSONObject(frmData).toString());
        }

        if(this.confirmForm != null) {
            HashMap<String, String> confirmFrmData = this.confirmForm.getValues();
            outState.putString("saved_confirm_form_data", new JSONObject(confirmFrmData).toString());
        }

        // Saved so a rebuilt activity still knows the address after `onCreate` has read an older
        // value from preferences.
        if(savedEmail != null) {
            outState.putString(CURRENT_NEW_EMAIL_TAG, savedEmail);
        }
        // The superclass is called after the extra keys are added to `outState`.
        super.onSaveInstanceState(outState);
    }

    @Override
    protected  void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);

        // A missing or empty saved address keeps the value `onCreate` read from preferences.
        String emailTag = savedState.getString(CURRENT_NEW_EMAIL_TAG);
        if(emailTag != null && !(emailTag.isEmpty())) {
            this.savedEmail = emailTag;
        }

        String json = savedState.getString("saved_form_data");
        if(json != null) {
           // Runs after `onCreate`, so the forms already exist and their fields can be looked up
           // by key.
           this.restoreValuesFromJSon(json, this.frm);
        }

        String json2 = savedState.getString("saved_confirm_form_data");
        if(json2 != null) {
           this.restoreValuesFromJSon(json2, this.confirmForm);
        }
    }

    /**
     * Walks every key of the JSON object. A multi-select `ListField` expects its value as a JSON
     * array string, which Gson turns into a `HashSet`; if that parse fails, the field keeps its
     * current values. Every other key is set as a plain string. A malformed outer JSON is logged,
     * and the remaining keys are skipped.
     */
    private void restoreValuesFromJSon(String json, Form form) {
        try {
            JSONObject data = new JSONObject(json);
            Iterator<String> keys = data.keys();
            while(keys.hasNext()) {
                String key = keys.next();
                Field field = form.getField(key);
                if(field instanceof ListField && ((ListField)field).isMultiple) {
                    ListField listField = (ListField)field;
                    try {
                        Gson gson = new Gson();
                        Type setType = new TypeToken<HashSet<String>>() {
                        }.getType();
                        HashSet<String> strSet = gson.fromJson(data.getString(key), setType);
                        listField.setValues(strSet);
                    }catch(Exception e) {
                        // ignore
                    }
                } else  {
                    form.setValue(key, data.getString(key));
                }
            }
        }
        catch(JSONException e) {
            Log.e("ToolbarActivity", "error restoring form values", e);
        }
    }


    private void goToNextStep() {
        // The next screen comes from `RegisterDispatcher`, based on the "current_step" extra of
        // the intent that opened this page.
        Intent intent = RegisterDispatcher.getInstance().activityForNextStep(this, getIntent().getStringExtra("current_step"));
        startActivity(intent);
    }

    /**
     * Overrides the base reaction to a 401 event with a debug log only.
     */
    @Override
    protected void handle401Error(AppMessageEvent event) {
        Log.d("ToolbarActivity", "Do nothing");
    }

    /* send new e-mail address handler */
    private void sendEmailClickHandler(GreenButton b) {
        Disposable sub = b.onClick()
        .map(ev->{
            this.frm.validate();
            if(!this.frm.isValid()) {
                Log.d("ToolbarActivity", "frm is not valid");
                AlertDialog.Builder b1 = new AlertDialog.Builder(this);
                b1.setTitle(e_2.c("error"));
                b1.setMessage(this.frm.getFirstErrorString(""));
                b1.setPositiveButton(e_2.c("ok"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                b1.show();
                return false;
            }
            else {
                this.savedEmail = frm.getField(MAIL).getValue();
                this.progressDialog = ProgressDialog.show(ev.getContext(), "", e_2.c("progress_dialog_generic_message"));
                return true;
            }
        })
        .subscribeOn(Schedulers.io())
        .flatMap(doSubmit->{
            if (doSubmit) {
                String email = frm.getField("mail").getValue();
                // The request body carries the client id and the trimmed address. The untrimmed
                // value is what gets stored in preferences on success.
                d_2 call = new d_2("check_new_email");
                call.c("request", new e4.b_2()
                        .b("client_id", e_2.c("client_id"))
                        .b("email", email.trim() ));

                return a4.b_2.b().d(NetworkingService.class)
                        .performBackendJSONRequest("POST", "patient_api/v2/patients/email", null, call)
                        .map((d_2 result)->{
                            int code = result.b("code");
                            // Only statuses 200 to 299 count as success: 201 passes, 422 or 500
                            // marks the result `ERROR`.
                            if(code<= 299 && code>=200) {
                                result.b = d_2.a_2.SUCCESS;
                                // Stores the address and the send time; these are the two values
                                // `onCreate` reads to reopen straight into the code panel within
                                // 20 hours.
                                b4.a_2.k().edit().putString(CURRENT_NEW_EMAIL_TAG, email).apply();
                                b4.a_2.k().edit().putLong(NEW_EMAIL_SENT_LMD, new Date().getTime()).apply();
                            }
                            else {
                                result.b = d_2.a_2.ERROR;               
                            }           

                            return result;
                        });
            }
            else {
                return Observable.empty();
            }
        })
        .observeOn(AndroidSchedulers.mainThread())
            .subscribe((d_2 ret)-> {
                // The dialog is dismissed before either branch, so it closes whatever the result.
                if(this.progressDialog != null && this.progressDialog.isShowing()) {
                    this.progressDialog.dismiss();
                }

                if(ret.b == d_2.a_2.SUCCESS) {
                    android.app.AlertDialog.Builder b1 = new android.app.AlertDialog.Builder(this);
                    b1.setTitle(e_2.c("email_code_sent"));
                    b1.setMessage(e_2.d("email_code_sent_message", savedEmail.toUpperCase()));                    
                    b1.setPositiveButton(R.string.ok, null);
                    b1.show();

                    //Enter e-mail code
                    codeReadyTitle.g(e_2.d("email_code_ready_title", savedEmail.toUpperCase()));
                    codeReadyTitle.dirty();

                    // Switches to the code panel; `applyToChildren` follows so the change in
                    // display is applied.
                    this.codeInputLo.setDisplay(YogaDisplay.FLEX);
                    this.mailInputLo.setDisplay(YogaDisplay.NONE);

                    this.root.applyToChildren();

                    // Clears focus from the address field that was just used.
                    View focussedView = getCurrentFocus();
                    if (focussedView != null) {
                        focussedView.clearFocus();
                    }
                }

                else if(ret.b == d_2.a_2.ERROR) {
                    AlertDialog.Builder b1 = new AlertDialog.Builder(this);
                    int code = ret.b("code");
                    // Status 410 opens `BackendInfoActivity` with "410_error". The dialog shown on
                    // top gets only a title.
                    if(code==410) {
                        b1.setTitle("App Version ist nicht aktuell");
                        Intent  intent = new Intent(this, BackendInfoActivity.class);
                        intent.putExtra("error_code", "410_error");
                        startActivity(intent);
                    }
                    else {
                        b1.setTitle("Die Anmeldung ist fehlgeschlagen");
                        // Other failures show a message from `ret.a` plus the value of
                        // `ret.a("code")`, which the user is asked to quote to support.
                        b1.setMessage(e_2.c(ret.a) + "\nNennen Sie bitte bei der Support-Anfrage diesen Code: " + ret.a("code"));
                    }
                    b1.setPositiveButton(R.string.ok, null);
                    b1.show();

                    //Send log to Firbase
                    String logMassage = frm.getField("mail").getValue() + ": login error: " + ret.a + ", code: " + code;
                    FirebaseCrashlytics.getInstance().log(logMassage);
                }
            }, (Throwable t)-> {
                // An error ends the chain, so the dialog must be dismissed here, since the success
                // path will not run.
                if(this.progressDialog != null && this.progressDialog.isShowing()) {
                    this.progressDialog.dismiss();
                }
                AlertDialog.Builder b1 = new AlertDialog.Builder(this);
                Log.d("ToolbarActivity", "login error: " + t.getMessage());
                b1.setMessage(e_2.c("login_error") + "\nTechnische Fehlermeldung: " + t.getMessage());
                b1.setPositiveButton(R.string.ok, null);
                b1.show();

                //Send log to Firbase
                String logMassage = frm.getField("mail").getValue() + ": new email confirm error: " + t.getMessage();
                FirebaseCrashlytics.getInstance().log(logMassage);

                // The error has ended this subscription, so the button is wired again.
                sendEmailClickHandler(b);
            });

        // Collected with the activity's other subscriptions in `disposables`.
        this.disposables.add(sub);
    }

    /* confirm entered email handler */
    private void confirmEmailClickHandler(GreenButton b) {
        Disposable sub = b.onClick()
        .map(ev->{
            this.confirmForm.validate();
            if(!this.confirmForm.isValid()) {
                Log.d("ToolbarActivity", "frm is not valid");
                AlertDialog.Builder b1 = new AlertDialog.Builder(this);
                b1.setTitle(e_2.c("error"));
                b1.setMessage(this.confirmForm.getFirstErrorString(""));
                b1.setPositiveButton(e_2.c("ok"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                b1.show();
                return false;
            }
            else {
                progressDialog = ProgressDialog.show(ev.getContext(), "", e_2.c("progress_dialog_generic_message"));
                return true;
            }
        })
        .subscribeOn(Schedulers.io())
        .flatMap(doSubmit->{
            if (doSubmit) {
                // Spaces typed into the code are removed: "12 34" is sent as "1234".
                String code = this.confirmForm.getField("email_confirmation_code").getValue().replaceAll(" ", "");
                d_2 call = new d_2("confirm_new_email");
       
                // If no address is in memory, for example after the fields were reset, the address
                // stored by the last successful send is used.
                if(this.savedEmail == null || this.savedEmail.isEmpty()) {
                    SharedPreferences p = b4.a_2.k();
                    if(p!= null) {
                        this.savedEmail = p.getString(CURRENT_NEW_EMAIL_TAG, "");
                    }
                }

                // Without an address, no request is made; a ready `ERROR` result with `a` set to
                // "empty_saved_email" goes straight to the subscriber's error branch.
                if(this.savedEmail == null || this.savedEmail.isEmpty()) {
                    call.a = "empty_saved_email";
                    call.b = d_2.a_2.ERROR;
                    return Observable.just(call);
                }

                call.c("request", new e4.b_2()
                        .b("client_id", e_2.c("client_id"))
                        .b("pin", code)
                        .b("email", savedEmail.trim() ));

                // Unlike the send step, this uses `performBackendRequest` and reads the reply
                // through `result.b("xml")`.
                return a4.b_2.b().d(NetworkingService.class)
                        .performBackendRequest("POST", "patient_api/v2/patients/confirm_email", null ,call)
                        .map((d_2 result)->{
                            int resCode = result.b("code");
                            if(resCode<= 299 && resCode>=200) {
                                g4.a_2 xml = result.b("xml");
                                if (xml != null) {
                                    String token = xml.c;
                                    // A 2xx reply with a missing or empty token still falls
                                    // through to `ERROR`: status 200 with an empty `xml.c` fails.
                                    if (token != null && !token.isEmpty()) {
                                        result.b = d_2.a_2.SUCCESS;
                                        // Both values are stored before returning, so
                                        // `goToNextStep` and later steps can read them from
                                        // `RegisterDispatcher`.
                                        RegisterDispatcher.getInstance().setValue(EMAIL_CONFIRMATION_TOKEN, token);
                                        RegisterDispatcher.getInstance().setValue(SAVED_EMAIL_ADDRESS, savedEmail);
                                        return result;
                                    }
                                }
                            }
                            result.b = d_2.a_2.ERROR;
                            return result;
                        });
            }
            else {
                return Observable.empty();
            }
        })
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe((d_2 ret)->{
            if(this.progressDialog != null && this.progressDialog.isShowing()) {
                this.progressDialog.dismiss();
            }

            if(ret.b == d_2.a_2.SUCCESS) {
                // Only a confirmed token leads on; this page stays in the back stack under the
                // next one.
                goToNextStep();
            }
            else if(ret.b == d_2.a_2.ERROR) {
                AlertDialog.Builder b1 = new AlertDialog.Builder(this);
                int code = ret.b("code");
                // Handles status 410 the same way as the send step, by opening
                // `BackendInfoActivity`.
                if(code == 410) {
                    b1.setTitle("App Version ist nicht aktuell");
                    Intent  intent = new Intent(this, BackendInfoActivity.class);
                    intent.putExtra("error_code", "410_error");
                    startActivity(intent);
                }
                else {
                    b1.setTitle("Die Anmeldung ist fehlgeschlagen");
                    b1.setMessage(e_2.c(ret.a) + "\nNennen Sie bitte bei der Support-Anfrage diesen Code: " + ret.a("code"));
                }
                
                b1.setPositiveButton(R.string.ok, null);
                b1.show();

                //Send log to Firbase
                String logMassage = frm.getField("mail").getValue() + ": login error: " + ret.a + ", code: " + code;
                FirebaseCrashlytics.getInstance().log(logMassage);
            }
        }, (Throwable t)-> {
            // Dismisses the progress dialog before reporting the error, since the chain has ended.
            if(this.progressDialog != null && this.progressDialog.isShowing()) {
                this.progressDialog.dismiss();
            }
            AlertDialog.Builder b1 = new AlertDialog.Builder(this);
            Log.d("ToolbarActivity", "login error: " + t.getMessage()); 
            b1.setMessage(e_2.c("login_error") + "\nTechnische Fehlermeldung: " + t.getMessage());
            b1.setPositiveButton(R.string.ok, null);
            b1.show();

            //Send log to Firbase
            String logMassage = frm.getField("mail").getValue() + ": new email confirm error: " + t.getMessage();
            FirebaseCrashlytics.getInstance().log(logMassage);

            // The error has ended this subscription, so the button is wired again.
            confirmEmailClickHandler(b);
        });

        // Each call, including the re-wiring after an error, adds its subscription to
        // `disposables`.
        disposables.add(sub);
    }
}
