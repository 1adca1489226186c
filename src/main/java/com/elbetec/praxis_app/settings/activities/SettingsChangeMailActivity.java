/*
 * Shows the account's email status and lets the user change the address, resend the confirmation
 * mail, or discard a pending change. onCreate builds one column of t_2 nodes and wires the buttons
 * to RxJava chains that do their network work on the io scheduler and show results on the main
 * thread. Layout updates come from a combineLatest of the account subject and the trigger subject,
 * so button handlers only need to set emailSent or displayedEmail and fire trigger to redraw.
 * onAccountLoaded and onAccVerified switch nodes between NONE and FLEX display and then re-run the
 * layout. Preference timestamps limit each request type to one per ten minutes.
 */
package com.elbetec.praxis_app.settings.activities;

import a4.d_2;
import a4.e_2;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.ScrollView;

import androidx.fragment.app.Fragment;

import b4.a_2;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaDisplay;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.facebook.yoga.YogaOverflow;
import com.google.gson.reflect.TypeToken;
import com.elbetec.praxis_app.account.AccountSource;
import com.elbetec.praxis_app.account.model.Account;
import com.elbetec.praxis_app.core.activities.ToolbarActivity;
import com.elbetec.praxis_app.core.dialogs.ProgressDialogHelper;
import com.elbetec.praxis_app.core.lists.ListInfo;
import com.elbetec.praxis_app.form.Form;
import com.elbetec.praxis_app.form.field.Field;
import com.elbetec.praxis_app.form.field.ListField;
import com.elbetec.praxis_app.form.field.PasswordField;
import com.elbetec.praxis_app.form.field.StringField;
import com.elbetec.praxis_app.form.validator.EmailValidator;
import com.elbetec.praxis_app.form.validator.LengthValidator;
import com.elbetec.praxis_app.form.validator.NotemptyValidator;
import com.elbetec.praxis_app.form.validator.TrimValidator;
import com.elbetec.praxis_app.services.ServiceListItem;
import com.elbetec.praxis_app.ui.GreenButton;
import com.elbetec.praxis_app.utils.Utils;

import de.monks.libs.layout.b_2;
import de.monks.libs.layout.t_2;
import de.monks.libs.layout.v_2;
import de.monks.libs.layout.w_2;

import e4.c_2;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;
import io.reactivex.rxjava3.subjects.PublishSubject;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also serves as a service list item, so one class both supplies its own menu entry and is the
 * screen that entry opens.
 */
public class SettingsChangeMailActivity extends ToolbarActivity implements ServiceListItem {
    /**
     * Intent extra key read in onCreate; when the extra is absent initiatedByApp becomes -1.
     */
    public static String FORCE_CONFIRM_EMAIL_REQUEST = "force_confirm_email";
    /**
     * When the launching intent carries this value, onAccVerified returns
     * FORCE_CONFIRM_EMAIL_RESULT_CODE and finishes as soon as the account is verified.
     */
    public static int FORCE_CONFIRM_EMAIL_REQUEST_CODE = 5472;
    public static int FORCE_CONFIRM_EMAIL_RESULT_CODE = 322;
    /**
     * Preference key holding the millisecond time of the last successful confirmation-mail send; 0
     * means none.
     */
    public static String CONFIRM_EMAIL_SENT_LMD = "pa_ce_ls";
    /**
     * Preference key holding the millisecond time of the last successful change request; 0 means
     * none.
     */
    public static String CHANGE_EMAIL_REQUEST_SENT_LMD = "pa_ceq_lq";
    /**
     * While this flag is true, onCreate hides the toolbar's up navigation; onAccVerified resets it
     * to false.
     */
    public static String HARD_FORCE_CONFIRM_EMAIL = "hard_force_confirm_email";
    /**
     * Used both as the password field's key in changeForm and as the key for its placeholder text.
     */
    public static String CURRENT_PASSWORD = "current_password";
    protected static final String TAG = "che:";
    /**
     * Holds the combineLatest layout subscription and is disposed in onDestroy; click handlers add
     * their subscriptions to disposables instead.
     */
    private CompositeDisposable disposable = new CompositeDisposable();
    private Form changeForm;
    private ProgressDialog progressDialog;
    /**
     * Second input of the combineLatest in onCreate. Each onNext(true) re-emits the latest
     * account, so the layout is recomputed from the current flags.
     */
    private PublishSubject<Boolean> trigger = PublishSubject.create();
    /**
     * Stays null until the first onAccountLoaded call, which is how that method tells its first
     * run from later ones.
     */
    private String originalEmail = null;
    /**
     * Address shown in the status texts: the pending address when there is one, otherwise the
     * current one, or the address just submitted.
     */
    private String displayedEmail = null;
    /**
     * True when a mail or change request is outstanding; decides in onAccountLoaded whether the
     * send-instruction block is shown.
     */
    private boolean emailSent = false;
    private boolean currentConfirmed = false;
    private boolean newConfirmed = false;
    private String currentConfirmedEmail = "";
    private String shouldBeConfirmedEmail = "";


    /**
     * Static entry point that passes every argument unchanged, in the same order, to the private
     * onAccountLoaded.
     */
    public static void forwardAccountLoaded(SettingsChangeMailActivity activity, w_2 currentEmailLabel, t_2 currentEmailNode, t_2 spacerNode2, t_2 spacerNode4, w_2 pendingEmailLabel, w_2 spacerLabel1, w_2 spacerLabel2, t_2 spacer2Node, t_2 changeButtonNode, int initiatedByApp, GreenButton verifyButton, w_2 spacerLabel3, t_2 spacer4Node, Account account) {
        activity.onAccountLoaded(currentEmailLabel, currentEmailNode, spacerNode2, spacerNode4, pendingEmailLabel, spacerLabel1, spacerLabel2, spacer2Node, changeButtonNode, initiatedByApp, verifyButton, spacerLabel3, spacer4Node, account);
    }

    @Override
    public boolean isAllowed() {
        // The entry is always offered; no account state is checked.
        return true;
    }

    @Override
    public List<ListInfo> getListInfos() {
        // Returns exactly one entry in the security section whose classname is this class, so
        // onItemClick can open this screen.
        List<ListInfo> infos = new ArrayList<>();
        ListInfo info = new ListInfo();
        info.icon = "\uE0BE";
        info.name = "change_email_menuitem";
        info.group = "section_security";
        info.classname = getClass().getName();
        infos.add(info);
        return infos;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        toolbar.setTitle(e_2.c("app_name"));
        // A pending hard force leaves no up arrow, so the user cannot leave before verifying.
        if (a_2.k().getBoolean(HARD_FORCE_CONFIRM_EMAIL, false)) {
            toolbar.setDisplayHomeAsUpEnabled(false);
        }
        // Returns -1 when no request code was passed; only FORCE_CONFIRM_EMAIL_REQUEST_CODE
        // changes the behaviour of onAccVerified.
        final int initiatedByApp = getIntent().getIntExtra(FORCE_CONFIRM_EMAIL_REQUEST, -1);
        t_2 wrapperNode = new t_2(this);
        root.appendChild(wrapperNode);
        // The empty focusable node takes the initial focus, so no form field grabs it when the
        // screen opens.
        wrapperNode.view.setFocusable(true);
        wrapperNode.view.setFocusableInTouchMode(true);
        wrapperNode.view.requestFocus();
        // The content node wraps a ScrollView and takes the remaining height through flex 1, so
        // long content scrolls under the fixed wrapper.
        ScrollView contentView = new ScrollView(this);
        t_2 contentNode = new t_2(contentView);
        root.appendChild(contentNode);
        contentNode.setFlex(1);
        contentNode.setFlexDirection(YogaFlexDirection.COLUMN);
        contentNode.setAlignItems(YogaAlign.CENTER);
        contentNode.setPadding(YogaEdge.HORIZONTAL, b_2.c(16));
        contentNode.setOverflow(YogaOverflow.SCROLL);
        t_2 box = new t_2(this);
        contentNode.appendChild(box);
        // The box stretches its children, fills the width and is capped at 360 units, so on wide
        // screens the content stays centred with that width.
        box.setAlignItems(YogaAlign.STRETCH);
        box.setAlignSelf(YogaAlign.CENTER);
        box.setWidthPercent(100);
        box.setMaxWidth(b_2.c(360));
        box.setPadding(YogaEdge.VERTICAL, b_2.c(36));
        final w_2 emailStatusLabel = new w_2(this);
        box.appendChild(emailStatusLabel);
        emailStatusLabel.applyStyles("label.bold.black");
        emailStatusLabel.g(e_2.c("email_status").toUpperCase());
        emailStatusLabel.setMargin(YogaEdge.BOTTOM, b_2.c(10));
        final w_2 currentEmailLabel = new w_2(this);
        box.appendChild(currentEmailLabel);
        currentEmailLabel.applyStyles("label");
        currentEmailLabel.g(e_2.c("current_email"));
        currentEmailLabel.setMargin(YogaEdge.BOTTOM, b_2.c(10));
        final w_2 pendingEmailLabel = new w_2(this);
        box.appendChild(pendingEmailLabel);
        pendingEmailLabel.applyStyles("label.red");
        pendingEmailLabel.g(e_2.c("pending_email"));
        pendingEmailLabel.setMargin(YogaEdge.BOTTOM, b_2.c(8));
        // Hidden until onAccountLoaded finds a pending address that differs from the current one.
        pendingEmailLabel.setDisplay(YogaDisplay.NONE);
        GreenButton spacerAcceptButton = new GreenButton(this);
        spacerAcceptButton.setCaption(e_2.c("discard_change_email"));
        t_2 spacer2Node = new t_2(spacerAcceptButton);
        spacer2Node.setMargin(YogaEdge.BOTTOM, b_2.c(12));
        box.appendChild(spacer2Node);

        // The discard button asks for confirmation first; only the yes button calls
        // discardPendingEmailChange.
        spacerAcceptButton.setOnClickListener(v -> {
            final AlertDialog.Builder adConfirm = new AlertDialog.Builder(this);
            adConfirm.setTitle(e_2.c("discard_change_email") + "?");
            adConfirm.setMessage(e_2.c("discard_change_email_message"));
            adConfirm.setPositiveButton(e_2.c("yes"), (dialog, id) -> {
                Disposable subscription = Account.discardPendingEmailChange().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(r -> {
                    // An error result shows the numeric value from r.b("code") in front of the
                    // text for r.a; any other result closes the screen.
                    if (r.b == d_2.a_2.ERROR) {
                        int code = r.b("code");
                        final AlertDialog.Builder ad2 = new AlertDialog.Builder(this);
                        ad2.setTitle(e_2.c("error"));
                        ad2.setMessage(code + ": " + e_2.c(r.a));
                        ad2.setPositiveButton(e_2.c("ok"), null);
                        ad2.show();
                    } else {
                        finish();
                    }
                });
                disposables.add(subscription);
            });
            adConfirm.setNegativeButton(e_2.c("no"), null);
            adConfirm.show();
        });

        final w_2 spacerLabel2 = new w_2(this);
        box.appendChild(spacerLabel2);
        spacerLabel2.applyStyles("label.red");
        spacerLabel2.g(e_2.c("email_confirm_instruction"));
        spacerLabel2.setMargin(YogaEdge.BOTTOM, b_2.c(8));

        GreenButton changeEmailButton = new GreenButton(this);
        changeEmailButton.setCaption(e_2.c("send_instruction_email"));
        t_2 spacerNode4 = new t_2(changeEmailButton);
        box.appendChild(spacerNode4);
        changeEmailButton.setOnClickListener(v -> {
            // allow at most one instruction mail every 10 minutes
            long lmd = a_2.k().getLong(CONFIRM_EMAIL_SENT_LMD, 0);
            long now = new Date().getTime();
            // Example: a mail sent at time T blocks a click at T + 300000 ms because 300000 <
            // 600000 (10 * 60 * 1000), while a click at T + 600000 ms goes through. A stored 0
            // always passes.
            if (lmd > 0 && now - lmd < 10 * 60 * 1000) {
                final AlertDialog.Builder ad = new AlertDialog.Builder(this);
                ad.setMessage(e_2.c("email_link_confirm_too_soon"));
                ad.setPositiveButton(e_2.c("ok"), (dialog, id) -> dialog.cancel());
                ad.show();
            } else {
                // Takes the last ready account, checks connectivity once, then sends the mail to
                // the pending address, or to the current address when pendingEmail is null or
                // empty.
                Disposable subscription = a4.b_2.b().d(AccountSource.class).getLastReadyAccount()
                        .subscribeOn(Schedulers.io())
                        .flatMap((acc) -> a4.b_2.b().d(c_2.class).i().take(1).map((netState) -> {
                            // Throwing inside map turns a missing connection into an onError,
                            // which the error callback below shows with this message.
                            if (!netState.a()) {
                                throw new RuntimeException(e_2.c("error_no_internet_connection"));
                            }
                            return acc;
                        }))
                        .flatMap(acc -> acc.sendInstructionTo(acc.pendingEmail == null || acc.pendingEmail.isEmpty() ? acc.email : acc.pendingEmail))
                        .map(r -> {
                        	// Runs on the io thread before the switch to the main thread, so the
                        	// reload request is made before any dialog appears.
                        	a4.b_2.b().d(AccountSource.class).reload();
                            return r;
                        })
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(r -> {
                            Log.d(TAG, "in subscribe");
                            // This chain never shows a progress dialog itself, so the field may be
                            // null or may hold one from a change request.
                            if (progressDialog != null) {
                                ProgressDialogHelper.dismiss(progressDialog);
                            }
                            final AlertDialog.Builder ad2 = new AlertDialog.Builder(this);
                            if (r.b == d_2.a_2.ERROR) {
                                ad2.setTitle(e_2.c("error"));
                                ad2.setMessage(e_2.c(r.a));
                                // This error key also logs the user out while the error dialog is
                                // being built.
                                if (r.a.equals("invalid_grant_message")) {
                                    Utils.logOut(this);
                                }
                            } else {
                                ad2.setMessage(e_2.c("confirmation_link_sent"));
                                // The timestamp is stored only on success, so failed attempts do
                                // not start the ten-minute wait.
                                a_2.k().edit().putLong(CONFIRM_EMAIL_SENT_LMD, new Date().getTime()).apply();
                                emailSent = true;
                                // Setting emailSent and firing trigger makes the layout callback
                                // show the sent-state block for the current account.
                                trigger.onNext(true);
                            }
                            ad2.setPositiveButton(e_2.c("ok"), (dialog, id) -> dialog.cancel());
                            ad2.show();
                        }, error -> {
                            if (progressDialog != null) {
                                ProgressDialogHelper.dismiss(progressDialog);
                            }
                            final AlertDialog.Builder ad = new AlertDialog.Builder(this);
                            ad.setTitle(e_2.c("error"));
                            ad.setMessage(error.getMessage());
                            ad.setPositiveButton(e_2.c("ok"), (dialog, id) -> dialog.cancel());
                            ad.show();
                        });
                disposables.add(subscription);
            }
        });


        final w_2 spacerLabel3 = new w_2(this);
        box.appendChild(spacerLabel3);
        // A single space rather than an empty string, presumably so the label keeps a line's
        // height while empty.
        spacerLabel3.g(" ");
        spacerLabel3.applyStyles("label.colored");
        spacerLabel3.setMargin(YogaEdge.BOTTOM, b_2.c(10));


        t_2 spacerNode5 = new t_2(this);
        spacerNode5.setWidthPercent(100);
        spacerNode5.setHeight(b_2.c(1));
        spacerNode5.applyStyles(".darkHlBar");
        spacerNode5.setMargin(YogaEdge.VERTICAL, b_2.c(12));
        box.appendChild(spacerNode5);

        // change email form

        w_2 spacer5Label = new w_2(this);
        spacer5Label.g(e_2.c("email_addr_verified_text"));
        box.appendChild(spacer5Label);
        spacer5Label.applyStyles("label");
        spacer5Label.setMargin(YogaEdge.VERTICAL, b_2.c(10));



        // The new address must be non-empty and a valid email; the password must be non-empty,
        // pass the trim check and be 6 to 200 characters long.
        changeForm = new Form();
        changeForm.controlset = "whitefields";
        changeForm.
                addField(
                        new StringField("email", "").
                                setCaption("").
                                setPlaceholder(e_2.c("new_email")).
                                addValidator(new NotemptyValidator()).
                                addValidator(new EmailValidator())
                ).
                addField(
                        new PasswordField(CURRENT_PASSWORD, "").
                                setPlaceholder(e_2.c(CURRENT_PASSWORD)).
                                addValidator(new NotemptyValidator()).
                                addValidator(new TrimValidator()).
                                addValidator(new LengthValidator(6, 200))
                );
        // createYlayouts builds the form's node tree, which is then appended to the box like any
        // other node.
        t_2 spacer5Node = changeForm.createYlayouts(this);
        spacer5Node.setPadding(YogaEdge.TOP, b_2.c(1));
        box.appendChild(spacer5Node);


        // The confirmation-code form is built and appended but starts hidden.
        Form confirmCodeForm = new Form();
        confirmCodeForm.controlset = "whitefields";
        confirmCodeForm.
                addField(new StringField("email_confirmation_code", "").
                        setCaption("").
                        setPlaceholder(e_2.c("email_confirmation_code")).
                        addValidator(new NotemptyValidator()));
        t_2 spacer6Node = confirmCodeForm.createYlayouts(this);
        spacer6Node.setPadding(YogaEdge.TOP, b_2.c(1));
        spacer6Node.setDisplay(YogaDisplay.NONE);
        box.appendChild(spacer6Node);

        // greenButton change email
        GreenButton changeEmailButton2 = new GreenButton(this);
        changeEmailButton2.setCaption(e_2.c("change_email"));
        changeEmailButton2.setOnClickListener(v -> {
            Log.d(TAG, "click on send email button");
            // validate() must run before isValid(), which reports the result of the last
            // validation.
            changeForm.validate();
            if (!changeForm.isValid()) {
                final AlertDialog.Builder ad2 = new AlertDialog.Builder(this);
                ad2.setTitle(e_2.c("error"));
                // The prefix is passed to getFirstErrorString along with the form's first error.
                ad2.setMessage(changeForm.getFirstErrorString("changeEmail_"));
                ad2.setPositiveButton(e_2.c("ok"), (dialog, id) -> dialog.cancel());
                ad2.show();
                return;
            }

            // allow at most one change request every 10 minutes
            long lmd = a_2.k().getLong(CHANGE_EMAIL_REQUEST_SENT_LMD, 0);
            long now = new Date().getTime();
            // Same 600000 ms window as the instruction mail, but tracked under its own key; here
            // the OK button also closes the screen.
            if (lmd > 0 && now - lmd < 10 * 60 * 1000) {
                final AlertDialog.Builder ad = new AlertDialog.Builder(this);
                ad.setMessage(e_2.c("change_email_request_too_soon"));
                ad.setPositiveButton(e_2.c("ok"), (dialog, id) -> {
                    dialog.cancel();
                    finish();
                });
                ad.show();
                return;
            }

            // Shown only after validation and the time check pass, so the early returns leave no
            // dialog open.
            progressDialog = ProgressDialogHelper.show(this, e_2.c("progress_dialog_generic_message"));
            // Only the email is trimmed; the password is sent as typed, after the TrimValidator
            // has checked it.
            String email = changeForm.getValue("email").trim();
            String password = changeForm.getValue(CURRENT_PASSWORD);
            Log.d(TAG, "got email to change: " + email);
            // Waits for the first account with isReady set, then checks connectivity once before
            // calling changeEmail with the captured email and password.
            Disposable subscription = a4.b_2.b().d(AccountSource.class).
                    getSubject().
                    filter(acc -> acc.isReady).
                    take(1).
                    subscribeOn(Schedulers.io()).
                    flatMap((acc) -> {
                        Log.d(TAG, "got account");
                        return a4.b_2.b().d(c_2.class).i().take(1).map((netState) -> {
                            Log.d(TAG, "got reachability: " + netState.a());
                            // When there is no connection the error skips changeEmail and goes
                            // straight to the error callback below.
                            if (!netState.a()) {
                                Log.e(TAG, "emitting error");
                                throw new RuntimeException(e_2.c("error_no_internet_connection"));
                            }
                            return acc;
                        });
                    }).
                    flatMap((acc) -> acc.changeEmail(email, password)).
                    observeOn(AndroidSchedulers.mainThread()).
                    subscribe(r -> {
                        Log.d(TAG, "in subscribe");
                        if (progressDialog != null) {
                            ProgressDialogHelper.dismiss(progressDialog);
                        }
                        final AlertDialog.Builder ad2 = new AlertDialog.Builder(this);

                        // An error result shows the text for r.a; success stores the request time
                        // and shows the code-sent text with the new address.
                        if (r.b == d_2.a_2.ERROR) {
                            ad2.setTitle(e_2.c("error"));
                            ad2.setMessage(e_2.c(r.a));
                        } else {
                            a_2.k().edit().putLong(CHANGE_EMAIL_REQUEST_SENT_LMD, new Date().getTime()).apply();
                            ad2.setMessage(e_2.d("confirmation_code_sent", email));
                        }
                        // Both outcomes close the screen when the dialog is dismissed.
                        ad2.setPositiveButton(e_2.c("ok"), (dialog, id) -> {
                            dialog.cancel();
                            finish();
                        });
                        ad2.show();
                        // These lines run for both outcomes: the submitted address becomes
                        // displayedEmail and the sent state is redrawn through trigger.
                        this.displayedEmail = email;
                        emailSent = true;
                        trigger.onNext(true);
                    }, error -> {
                        if (progressDialog != null) {
                            ProgressDialogHelper.dismiss(progressDialog);
                        }
                        final AlertDialog.Builder ad = new AlertDialog.Builder(this);
                        ad.setTitle(e_2.c("error"));
                        ad.setMessage(error.getMessage());
                        ad.setPositiveButton(e_2.c("ok"), (dialog, id) -> dialog.cancel());
                        ad.show();
                    });
            disposables.add(subscription);
        });
        t_2 changeEmailButton2Node = new t_2(changeEmailButton2);
        changeEmailButton2Node.setMargin(YogaEdge.TOP, b_2.c(10));
        box.appendChild(changeEmailButton2Node);

        // I have no code
        v_2 hasCodeLabel = new v_2(this);
        hasCodeLabel.setCaption(e_2.c("i_have_no_code"), false);
        hasCodeLabel.applyCaptionStyles("label.darkColored.centered");
        t_2 hasCodeNode = hasCodeLabel.getLayout();
        hasCodeNode.setAlignSelf(YogaAlign.CENTER);
        hasCodeNode.setWidthPercent(100);
        hasCodeNode.setMaxWidth(b_2.c(360));
        hasCodeNode.setHeight(b_2.c(40));
        hasCodeNode.setMargin(YogaEdge.TOP, b_2.c(40));
        // The no-code link starts hidden; its display is changed outside onCreate.
        hasCodeNode.setDisplay(YogaDisplay.NONE);
        box.appendChild(hasCodeNode);
        hasCodeLabel.setOnClickListener(v -> {
            Log.d(TAG, "click on it");
            // Clearing emailSent and firing trigger redraws the current account as if nothing had
            // been sent, without reloading it.
            emailSent = false;
            trigger.onNext(true);
        });


        attachLayoutListeners();


        // The root view is added only after all nodes exist, so the first layout pass sees the
        // complete tree.
        addContentView(root.view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        UpdateLayoutCallback updateLayoutCallback = new UpdateLayoutCallback(this, currentEmailLabel, spacer6Node, spacer2Node, hasCodeNode, pendingEmailLabel, spacerLabel3, spacer5Label, spacer5Node, changeEmailButton2Node, initiatedByApp, changeEmailButton2, spacerLabel2, spacerNode4);
        // combineLatest emits only after both sources have emitted at least once; the combiner
        // ignores the trigger value and forwards the account.
        Disposable subscription = Observable.combineLatest(
            a4.b_2.b().d(AccountSource.class).
                getSubject(), trigger, (acc, triggered) -> {
                    return acc; }
        ).
            observeOn(AndroidSchedulers.mainThread()).
            subscribe(updateLayoutCallback);

        disposable.add(subscription);


        // trigger is a PublishSubject, so values sent before the subscription above are lost; this
        // call after subscribing gives combineLatest its first trigger value.
        trigger.onNext(true);
    }

    @Override
    protected void onFirstLayoutPass(int w, int h) {
        super.onFirstLayoutPass(w, h);
        // Computes the node layout for the given size, then applies it to the views; the order
        // matters because apply uses the computed values.
        root.calculateLayout(w, h);
        root.apply();
    }

    @Override
    protected void onLayoutChange(int w, int h) {
        super.onLayoutChange(w, h);
        root.calculateLayout(w, h);
        root.apply();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        Log.d(TAG, "disposing...");
        // Stops the layout subscription so later account emissions no longer touch this activity's
        // views.
        disposable.dispose();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves all changeForm values as one JSON object string, e.g. a map with email and
        // current_password keys becomes a JSON object with those two keys.
        if (changeForm != null) {
            HashMap<String, String> formData = changeForm.getValues();
            outState.putString("saved_form_data", new JSONObject(formData).toString());
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // The key is absent when onSaveInstanceState had no form to save, in which case nothing is
        // restored.
        String fd = savedInstanceState.getString("saved_form_data");
        if (fd != null) {
            restoreValuesFromJSon(fd, changeForm);
        }
    }

    /**
     * Writes the saved values back into the form one key at a time. Invalid JSON logs and leaves
     * the form unchanged; a JSONException on one key stops the loop, so later keys are not
     * restored.
     */
    private void restoreValuesFromJSon(String values, Form form) {
        JSONObject json;
        Iterator<String> it;
        try {
            json = new JSONObject(values);
            it = json.keys();
        } catch (JSONException e) {
            Log.e(TAG, "error restoring form values", e);
            return;
        }

        while (it.hasNext()) {
            String key = null;
            try {
                key = it.next();
                Field f = form.getField(key);
                // Only multi-select list fields store a set; single list fields and all other
                // fields get their string through setValue.
                if (f instanceof ListField) {
                    ListField lf = (ListField) f;
                    if (lf.isMultiple) {
                        try {
                            com.google.gson.Gson gson = new com.google.gson.Gson();
                            Type type = new TypeToken<HashSet<String>>() {
                            }.getType();
                            // The stored string is parsed as a JSON array into a HashSet; any
                            // failure here is ignored, so only that field stays unchanged.
                            HashSet<String> entries = gson.fromJson(json.getString(key), type);
                            lf.setValues(entries);
                        } catch (Exception ignored) {

                        }
                    } else {
                        form.setValue(key, json.getString(key));
                    }
                } else {
                    form.setValue(key, json.getString(key));
                }
            } catch (JSONException e) {
                Log.e(TAG, "error restoring form values", e);
                return;
            }
        }
    }

    @Override
    public void onItemClick(Fragment f, ListInfo info) {
        // Starts this activity from the fragment's activity with no extras, so initiatedByApp will
        // be -1.
        Intent playIntent = new Intent(f.getActivity(), SettingsChangeMailActivity.class);
        f.startActivity(playIntent);
    }

    @Override
    public void onItemLongClick(Fragment f, ListInfo info) {

    }

    /**
     * Rebuilds the status area from the account: it fills the email texts, hides the conditional
     * nodes and then shows the right ones. It ends with refreshLayout so changed texts and display
     * flags take effect.
     */
    private void onAccountLoaded(final w_2 currentEmailLabel, t_2 currentEmailNode, t_2 spacerNode2, t_2 spacerNode4, final w_2 pendingEmailLabel, w_2 spacerLabel1, w_2 spacerLabel2, t_2 spacer2Node, t_2 changeButtonNode, int initiatedByApp, GreenButton verifyButton, w_2 spacerLabel3, t_2 spacer4Node, Account acc) {
        Log.d(TAG, "got account in SettingsChangeMailActivity, email_confirmed: " + acc.isConfirmed + ", verified: " + acc.isVerified + ", pendingEmail: " + acc.pendingEmail);
        // Only the first call derives emailSent and displayedEmail from the account; later calls
        // keep the values the handlers set.
        if (originalEmail == null) {
            // Example: pendingEmail "" gives emailSent false and displayedEmail equal to
            // acc.email; pendingEmail "n@x" gives true and "n@x".
            emailSent = acc.pendingEmail != null && !acc.pendingEmail.equals("");
            displayedEmail = acc.pendingEmail;
            if (displayedEmail == null || displayedEmail.equals("")) {
                displayedEmail = acc.email;
            }

            if (!acc.isVerified) {
                // For an unverified account the new-email field is filled with the pending
                // address.
                changeForm.setValue("email", acc.pendingEmail);
            }
        }
        originalEmail = acc.email;
        currentEmailLabel.g(e_2.c("current_email") + ":\n" + acc.email);
        // Every conditional node is hidden first, so each branch below only needs to make visible
        // what it needs.
        currentEmailNode.setDisplay(YogaDisplay.NONE);
        spacerNode2.setDisplay(YogaDisplay.NONE);
        spacerNode4.setDisplay(YogaDisplay.NONE);
        pendingEmailLabel.setDisplay(YogaDisplay.NONE);

        // The pending address is shown only when it is non-empty and differs from the current one;
        // a pending value equal to acc.email stays hidden.
        if (acc.pendingEmail != null && !acc.pendingEmail.isEmpty() && !acc.email.equals(acc.pendingEmail)) {
            pendingEmailLabel.g(e_2.c("pending_email") + ":\n" + acc.pendingEmail);
            pendingEmailLabel.setDisplay(YogaDisplay.FLEX);
            spacerNode2.setDisplay(YogaDisplay.FLEX);
        }


        // In the sent state the instruction block is shown, and verification decides between the
        // verified texts and the prompt with displayedEmail.
        if (emailSent) {
            spacerNode4.setDisplay(YogaDisplay.FLEX);
            spacerLabel1.g("");
            spacerLabel2.g("");
            spacer2Node.setDisplay(YogaDisplay.FLEX);
            changeButtonNode.setDisplay(YogaDisplay.FLEX);
            // onAccVerified may call finish() when started with the force request code.
            if (acc.isVerified) {
                onAccVerified(acc, initiatedByApp, spacerLabel1, spacerLabel2, verifyButton, spacerLabel3, spacer4Node);
            } else {
                spacerLabel1.g("");
                spacerLabel2.g(e_2.d("email_addr_text", displayedEmail));
                verifyButton.setCaption(e_2.c("change_email"));
                spacer4Node.setDisplay(YogaDisplay.FLEX);
            }
        } else {
            // With nothing sent, only a verified account changes the texts; an unverified one
            // keeps the hidden defaults.
            if (acc.isVerified) {
                onAccVerified(acc, initiatedByApp, spacerLabel1, spacerLabel2, verifyButton, spacerLabel3, spacer4Node);
            }
        }
        // Marking the labels dirty makes the next layout pass measure their new text again.
        spacerLabel1.dirty();
        spacerLabel2.dirty();
        currentEmailLabel.dirty();
        refreshLayout();
    }

    private void onAccVerified(Account account, int initiatedByApp, w_2 spacerLabel1, w_2 spacerLabel2, GreenButton spacerButton3, w_2 spacerLabel3, t_2 spacerNode4) {
        // Verification ends any hard force, so the up arrow comes back on the next start.
        a_2.k().edit().putBoolean(HARD_FORCE_CONFIRM_EMAIL, false).apply();
        // With the force request code the caller receives result code 322 and the activity
        // finishes; the label updates below still run.
        if (initiatedByApp == FORCE_CONFIRM_EMAIL_REQUEST_CODE) {
            Intent returnIntent = new Intent();
            setResult(FORCE_CONFIRM_EMAIL_RESULT_CODE, returnIntent);
            finish();
        }
        // With the force request code the message adds a request to restart the app.
        spacerLabel1.g(
                initiatedByApp == FORCE_CONFIRM_EMAIL_REQUEST_CODE ? "Die E-Mail-Adresse " + account.email + " ist erfolgreich verifiziert. Bitte starten Sie die App erneut." : "Die E-Mail-Adresse " + account.email + " ist erfolgreich verifiziert."
        );
        spacerLabel2.g(e_2.d("email_addr_verified_text", displayedEmail));
        spacerButton3.setCaption(e_2.c("change_verified_email"));
        // Hides the space label and the send-instruction node, since a verified address needs no
        // confirmation mail.
        spacerLabel3.setDisplay(YogaDisplay.NONE);
        spacerNode4.setDisplay(YogaDisplay.NONE);
    }

    private void refreshLayout() {
        // Re-runs the layout with the root view's current size, the same path a real size change
        // takes.
        onLayoutChange(root.view.getWidth(), root.view.getHeight());
    }
}
