/*
 * Login screen built in code. onCreate either forwards a logged-in user to TabActivity or lays out
 * a scrolling panel with the e-mail and password form, a login button and two link labels. A click
 * checks the form locally first, and only a valid form reaches AccountSource.login. The result
 * either replaces the task with TabActivity or shows e_2.c of the error key in an alert.
 */
package com.elbetec.praxis_app.account.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;

import com.elbetec.praxis_app.account.AccountInfo;
import com.elbetec.praxis_app.account.AccountSource;
import com.elbetec.praxis_app.core.activities.TabActivity;
import com.elbetec.praxis_app.core.activities.ToolbarActivity;
import com.elbetec.praxis_app.form.Form;
import com.elbetec.praxis_app.form.field.PasswordField;
import com.elbetec.praxis_app.form.field.StringField;
import com.elbetec.praxis_app.form.validator.EmailValidator;
import com.elbetec.praxis_app.form.validator.NotemptyValidator;
import com.elbetec.praxis_app.register.RegisterDispatcher;
import com.elbetec.praxis_app.ui.GreenButton;
import com.elbetec.praxis_app.ui.ScrollViewWithPanel;
import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaEdge;

import a4.d_2;
import a4.e_2;
import de.monks.libs.layout.b_2;
import de.monks.libs.layout.t_2;
import de.monks.libs.layout.w_2;

/**
 * The launcher: e-mail and password log in and open the service menu; links lead to the password
 * reset and to the registration. A logged-in user goes straight to the service menu.
 */
public class LoginActivity extends ToolbarActivity {

    /**
     * Set only on the not-logged-in path of onCreate; logIn reads it, and logIn is reachable only
     * from the button built on that same path.
     */
    private Form form;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Returns right after finish so no layout, form or subscription is built for a screen that
        // is already closing.
        if (AccountInfo.getInstance().isLoggedIn()) {
            startActivity(new Intent(this, TabActivity.class));
            finish();
            return;
        }
        toolbar.setTitle(e_2.c("login_title"));
        toolbar.setDisplayHomeAsUpEnabled(false);
        ScrollViewWithPanel scroll = new ScrollViewWithPanel(this);
        scroll.panel.setPadding(YogaEdge.ALL, b_2.c(16));
        root.appendChild(scroll);

        form = new Form();
        form.controlset = "whitefields";
        form.addField(new StringField("email", "")
                        .setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)
                        .setPlaceholder(e_2.c("email_address"))
                        .addValidator(new NotemptyValidator())
                        .addValidator(new EmailValidator()))
                .addField(new PasswordField("password", "")
                        .setPlaceholder(e_2.c("password"))
                        .addValidator(new NotemptyValidator()));
        scroll.panel.appendChild(form.createYlayouts(this));

        GreenButton login = new GreenButton(this);
        login.setCaption(e_2.c("login_button"));
        t_2 loginNode = login.getLayout();
        loginNode.setAlignSelf(YogaAlign.CENTER);
        loginNode.setMaxWidth(b_2.c(360));
        loginNode.setMargin(YogaEdge.VERTICAL, b_2.c(15));
        scroll.panel.appendChild(loginNode);
        // The subscription goes into disposables, which ToolbarActivity disposes in onDestroy, so
        // clicks stop reaching logIn once the screen is destroyed.
        disposables.add(login.onClick().subscribe(button -> logIn()));

        w_2 forgot = link(e_2.c("forgot_password"), scroll.panel);
        forgot.view.setOnClickListener(v -> startActivity(new Intent(this, PasswordResetActivity.class)));
        w_2 register = link(e_2.c("register"), scroll.panel);
        register.view.setOnClickListener(v -> startActivity(RegisterDispatcher.getInstance().activityForNextStep(this, null)));

        addContentView(root.view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Appends a colored, centered label with a top margin of b_2.c(16) and returns it so the
     * caller can attach its click handler.
     */
    private w_2 link(String text, t_2 parent) {
        w_2 label = new w_2(this);
        label.g(text);
        label.applyStyles("label.colored.centered");
        label.setMargin(YogaEdge.TOP, b_2.c(16));
        parent.appendChild(label);
        return label;
    }

    private void logIn() {
        // Local checks run first, so an empty or malformed address never reaches the backend; with
        // the empty prefix getFirstErrorString returns the first failing field's own error.
        form.validate();
        if (!form.isValid()) {
            showError(form.getFirstErrorString(""));
            return;
        }
        // The e-mail is trimmed inside AccountSource.login; the password is sent exactly as typed.
        AccountSource accounts = a4.b_2.b().d(AccountSource.class);
        disposables.add(accounts.login(form.getValue("email"), form.getValue("password")).subscribe(result -> {
            if (result.b == d_2.a_2.SUCCESS) {
                Intent intent = new Intent(this, TabActivity.class);
                // NEW_TASK with CLEAR_TASK drops every screen of the old task, so Back from the
                // menu does not lead here again.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
            } else {
                // result.a holds the key NetworkingService set, such as error_no_connection when
                // no answer came, or the backend's own error value.
                showError(e_2.c(result.a));
            }
        }));
    }

    private void showError(String message) {
        new AlertDialog.Builder(this)
                .setTitle(e_2.c("login_failed"))
                .setMessage(message)
                .setPositiveButton(e_2.c("ok"), null)
                .show();
    }
}
