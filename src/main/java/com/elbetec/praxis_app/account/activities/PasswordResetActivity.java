/*
 * Runs a three-step password reset screen: the email step posts a reset request, the PIN step
 * confirms the emailed code and keeps the returned token, and the password step validates a new
 * password, completes the reset with that token, logs in and opens the main tabs. The steps are
 * three panels under one scroll panel, and `currentStep` chooses which one `updateUiVisibility`
 * shows. Each button drives an RxJava chain that validates on the main thread, does network work
 * on the io scheduler, then returns to the main thread for dialogs and step changes. `savedEmail`,
 * `savedToken` and `savedNewPass` carry data from one step to the next. Preferences keep the email
 * and the time the PIN was sent, so the screen can resume at the PIN step; the instance-state
 * bundle keeps the step and form values when the activity is recreated.
 */
package com.elbetec.praxis_app.account.activities;

import a4.d_2;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaDisplay;
import com.facebook.yoga.YogaEdge;
import com.elbetec.praxis_app.R;
import com.elbetec.praxis_app.account.AccountSource;
import com.elbetec.praxis_app.core.activities.TabActivity;
import com.elbetec.praxis_app.core.activities.TextViewActivity;
import com.elbetec.praxis_app.core.activities.ToolbarActivity;
import com.elbetec.praxis_app.core.events.AppMessageEvent;
import com.elbetec.praxis_app.core.firebase.GcmManager;
import com.elbetec.praxis_app.core.services.NetworkingService;
import com.elbetec.praxis_app.form.Form;
import com.elbetec.praxis_app.form.field.Field;
import com.elbetec.praxis_app.form.field.PasswordField;
import com.elbetec.praxis_app.form.field.StringField;
import com.elbetec.praxis_app.form.validator.LengthValidator;
import com.elbetec.praxis_app.form.validator.NotemptyValidator;
import com.elbetec.praxis_app.form.validator.TrimValidator;
import com.elbetec.praxis_app.ui.DialogHelper;
import com.elbetec.praxis_app.ui.GreenButtonNew;
import com.elbetec.praxis_app.ui.ScrollViewWithPanel;
import com.elbetec.praxis_app.ui.YToolbarTextButton;
import com.elbetec.praxis_app.ui.formrenderer.WhiteFieldsFormRenderer;

import de.monks.libs.layout.t_2;
import de.monks.libs.layout.w_2;

import e4.b_2;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.Date;

public class PasswordResetActivity extends ToolbarActivity {
	/**
	 * Preference key for the email that the last successful reset request used; it is removed
	 * after the PIN is confirmed or when the user chooses to re-enter the email.
	 */
	public static final String CURRENT_NEW_EMAIL_TAG = "pa_cne_tag_4rp";
	/**
	 * Used both as the PIN form's field name and as its key in the saved-instance bundle.
	 */
	public static final String PIN_FIELD = "password_pin";
	public static final String PASS_FIELD = "new_password";
	/**
	 * Preference key for the epoch milliseconds of the last successful reset request; onCreate
	 * compares it against a 600000 ms window.
	 */
	public static final String NEW_PIN_SENT_LMD = "pa_nps_lmd";

	// Steps: 1 = email entry, 2 = PIN confirmation, 3 = password entry
	private static final int STEP_EMAIL = 1;
	private static final int STEP_PIN = 2;
	private static final int STEP_PASSWORD = 3;

	private DialogHelper dialogHelper;
	/**
	 * Chooses the single panel that updateUiVisibility shows; it is saved and restored across
	 * recreation under "current_step".
	 */
	private int currentStep = STEP_EMAIL;
	private de.monks.libs.forms.e_2 emailForm;
	private Form pinForm;
	private Form newPassForm;
	/**
	 * Volatile because the reactive chains write these on io threads and read them on the main
	 * thread; savedEmail starts as "" so the isEmpty checks never meet null.
	 */
	private volatile String savedEmail = "";
	/**
	 * Set only when PIN confirmation returns a non-empty token, and sent together with the new
	 * password in the completion request.
	 */
	private volatile String savedToken;
	private volatile String savedNewPass;
	/**
	 * Shown once the new-password form is valid, and dismissed when validation, reset or login
	 * ends, whether it succeeds or fails.
	 */
	ProgressDialog progressDialog;

	@Override
	protected void handle401Error(AppMessageEvent message) {
		// Do nothing
		Log.d("ToolbarActivity", "Do nothing");
	}

	/**
	 * Gives exactly one panel FLEX and the other two NONE; every call after the first layout is
	 * followed by root.applyToChildren() so the change takes effect.
	 */
	private void updateUiVisibility(t_2 email, t_2 pin, t_2 password) {
		email.setDisplay(currentStep == STEP_EMAIL ? YogaDisplay.FLEX : YogaDisplay.NONE);
		pin.setDisplay(currentStep == STEP_PIN ? YogaDisplay.FLEX : YogaDisplay.NONE);
		password.setDisplay(currentStep == STEP_PASSWORD ? YogaDisplay.FLEX : YogaDisplay.NONE);
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Keeps the soft keyboard closed when the screen opens, even though the first form has an
		// input field.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		final YToolbarTextButton btn = new YToolbarTextButton(this);
		btn.setCaption("Problem?");
		toolbar.addRightButton(btn);

		// The Problem button's dialog: the positive button only closes it, and the negative button
		// opens TextViewActivity with view_url "help" before closing.
		btn.setOnClickListener(v -> {
			final AlertDialog.Builder builder = new AlertDialog.Builder(PasswordResetActivity.this);
			builder.setTitle(a4.e_2.c("alert_problem_title"));
			builder.setMessage(a4.e_2.c("alert_problem_message"));
			builder.setPositiveButton(a4.e_2.c("ok"), (dialog, which) -> {
				dialog.cancel();
			});
			builder.setNegativeButton(a4.e_2.c("Support kontaktieren"), (dialog, which) -> {
				final Intent textIntent = new Intent(PasswordResetActivity.this, TextViewActivity.class);
				textIntent.putExtra("view_url", "help");
				startActivity(textIntent);
				dialog.cancel();
			});
			builder.show();
		});

		final ScrollViewWithPanel scrollViewPanel = new ScrollViewWithPanel(PasswordResetActivity.this);
		scrollViewPanel.panel.setPadding(YogaEdge.HORIZONTAL, de.monks.libs.layout.b_2.c(16));
		scrollViewPanel.panel.setPadding(YogaEdge.BOTTOM, de.monks.libs.layout.b_2.c(30));
		root.appendChild(scrollViewPanel);

		toolbar.setTitle("Passwort zur\u00fccksetzen");

		// The preferences may be null, so every direct use of prefs in onCreate is guarded.
		final SharedPreferences prefs = b4.a_2.k();
		if (prefs != null) savedEmail = prefs.getString(CURRENT_NEW_EMAIL_TAG, "");

		// Step 1: email entry
		final t_2 emailStep = new t_2(this);
		scrollViewPanel.panel.appendChild(emailStep);

		String emailForm_xml = b4.a_2.d(this, "forms/reset_password.xml");

		// renders the email form
		emailForm = new de.monks.libs.forms.e_2(emailForm_xml);
		// The renderer must be on emailForm.d before rendering, because markErrors and applyFields
		// later go through the same object.
		emailForm.d = new WhiteFieldsFormRenderer();
		emailForm.d.setRootView(root);
		emailStep.appendChild(emailForm.d.renderForm(emailForm, this));

		// A restored bundle takes precedence over preferences, and its email replaces the
		// preference value only when non-empty. The ten-minute resume rule applies only on a fresh
		// start.
		if (savedInstanceState != null) {
			// Restore state
			currentStep = savedInstanceState.getInt("current_step", STEP_EMAIL);
			savedToken = savedInstanceState.getString("saved_token");
			savedNewPass = savedInstanceState.getString("saved_new_pass");
			final String saved = savedInstanceState.getString("saved_email");
			if (saved != null && !saved.isEmpty()) {
				savedEmail = saved;
			}
		} else if (prefs != null) {
			savedEmail = prefs.getString(CURRENT_NEW_EMAIL_TAG, "");
			final long lastPinSentTime = prefs.getLong(NEW_PIN_SENT_LMD, 0);

			// If a PIN was sent within the last 10 minutes (600000ms) and an email is saved,
			// resume at the PIN step. Otherwise, start at the email step.
			boolean validatedRecently = (new Date().getTime() - lastPinSentTime) < 600000;

			if (!savedEmail.isEmpty() && validatedRecently) {
				currentStep = STEP_PIN;
			} else {
				currentStep = STEP_EMAIL;
			}
		}

		// For Next button in Step 1
		GreenButtonNew btnNext = new GreenButtonNew(this, "button.green");
		btnNext.setCaption(a4.e_2.c("pin_password"));
		btnNext.setAlignSelf(YogaAlign.CENTER);
		btnNext.setWidthPercent(100);
		btnNext.setMaxWidth(de.monks.libs.layout.b_2.c(360));
		btnNext.setMargin(YogaEdge.TOP, de.monks.libs.layout.b_2.c(15));
		emailStep.appendChild(btnNext);

		/// ------------------------------------------------------------------------------------------------------------------------
		// Step 2: PIN Confirmation
		/// ------------------------------------------------------------------------------------------------------------------------
		final t_2 pinStep = new t_2(this);
		pinStep.setMargin(YogaEdge.VERTICAL, de.monks.libs.layout.b_2.c(16));
		scrollViewPanel.panel.appendChild(pinStep);

		final w_2 pinHeaderLabel = new w_2(this);
		// Built from whatever savedEmail holds at creation; a later successful request rebuilds it
		// with the new email.
		pinHeaderLabel.g(a4.e_2.d("email_code_ready_title", savedEmail.toUpperCase()));
		pinHeaderLabel.applyStyles("label.colored.bold");
		pinHeaderLabel.setMargin(YogaEdge.HORIZONTAL, de.monks.libs.layout.b_2.c(16));
		pinHeaderLabel.setMargin(YogaEdge.BOTTOM, de.monks.libs.layout.b_2.c(20));

		pinStep.appendChild(pinHeaderLabel);

		pinForm = new Form();
		pinForm.controlset = "whitefields";
		pinForm.addField(
				new StringField(PIN_FIELD, "")
						.setCaption("")
						.setPlaceholder("PIN eingeben")
						.addValidator(new NotemptyValidator()));

		// The form builds its own layout tree; validate and isValid on the same form later read
		// the values typed there.
		final t_2 pinFormLayouts = pinForm.createYlayouts(this);
		pinFormLayouts.setPadding(YogaEdge.TOP, de.monks.libs.layout.b_2.c(1));
		pinFormLayouts.setPadding(YogaEdge.BOTTOM, de.monks.libs.layout.b_2.c(10));
		pinStep.appendChild(pinFormLayouts);

		GreenButtonNew btnStartReset = new GreenButtonNew(this, "button.green");
		btnStartReset.setCaption(a4.e_2.c("to_continue"));
		btnStartReset.setAlignSelf(YogaAlign.CENTER);
		btnStartReset.setWidthPercent(100);
		btnStartReset.setMaxWidth(de.monks.libs.layout.b_2.c(360));
		btnStartReset.setMargin(YogaEdge.TOP, de.monks.libs.layout.b_2.c(15));
		pinStep.appendChild(btnStartReset);

		final w_2 lblReEnter = new w_2(this);
		lblReEnter.g(a4.e_2.c("email_reenter_hint"));
		lblReEnter.applyStyles("label.colored");
		lblReEnter.setMargin(YogaEdge.HORIZONTAL, de.monks.libs.layout.b_2.c(16));
		lblReEnter.setMargin(YogaEdge.TOP, de.monks.libs.layout.b_2.c(32));
		pinStep.appendChild(lblReEnter);

		/// ------------------------------------------------------------------------------------------------------------------------
		/// Step 3: Password Entry
		/// ------------------------------------------------------------------------------------------------------------------------
		final t_2 passStep = new t_2(this);
		passStep.setMargin(YogaEdge.TOP, de.monks.libs.layout.b_2.c(20));
		scrollViewPanel.panel.appendChild(passStep);

		newPassForm = new Form();
		newPassForm.controlset = "whitefields";
		newPassForm.addField(
				new PasswordField(PASS_FIELD, "")
						.setCaption("")
						.setPlaceholder("Neues Passwort eingeben")
						.addValidator(new NotemptyValidator())
						.addValidator(new TrimValidator())
						.addValidator(new LengthValidator(10, 200))
		);

		final t_2 passFormLayouts = newPassForm.createYlayouts(this);
		passFormLayouts.setPadding(YogaEdge.TOP, de.monks.libs.layout.b_2.c(1));
		passFormLayouts.setPadding(YogaEdge.BOTTOM, de.monks.libs.layout.b_2.c(10));
		passStep.appendChild(passFormLayouts);

		GreenButtonNew btnComplete = new GreenButtonNew(this, "button.green");
		btnComplete.setCaption("Passwort zur\u00fccksetzen & einloggen");
		btnComplete.setAlignSelf(YogaAlign.CENTER);
		btnComplete.setWidthPercent(100);
		btnComplete.setMaxWidth(de.monks.libs.layout.b_2.c(360));
		btnComplete.setMargin(YogaEdge.TOP, de.monks.libs.layout.b_2.c(15));
		passStep.appendChild(btnComplete);

		// Applies the starting step chosen above before any button chain is wired.
		updateUiVisibility(emailStep, pinStep, passStep);

		// ------------------------------------------------------------------------------------------------------------------------
		// Action Buttons
		// ------------------------------------------------------------------------------------------------------------------------

		// Step 1 Action:  email -> Request Reset
		final Observable<d_2> chainEmailReset = btnNext.onClickWithBusyCheck()
				.flatMap(t -> {
							emailForm.n();
							if (!emailForm.j()) {
								t.setBusy(false);
								emailForm.d.markErrors();
								final de.monks.libs.forms.a_2 firstError = emailForm.d().get(0);
								dialogHelper = new DialogHelper(this, "", firstError.getFirstNiceError(), a4.e_2.c("ok"), null);
								return dialogHelper.getObservable().flatMap(closeDialog -> {
									dialogHelper.close();
									return Observable.empty();
								});
							}
							return Observable.just(t);
						}
				)
				.observeOn(Schedulers.io())
				.flatMap(t -> {
					final d_2 backendResponse = new d_2("");
					// Trimmed before use, so the request, the stored preference and the header
					// label all see the same email.
					savedEmail = emailForm.h("email").trim();
					// Demo account: skips the backend request
					if (savedEmail.equalsIgnoreCase("reset.demo@clinic.example")) {
						backendResponse.b = d_2.a_2.SUCCESS;
						return Observable.just(backendResponse);
					} else {
						final b_2 requestdata = new b_2();
						requestdata.b("email", savedEmail);
						requestdata.b("client_id", a4.e_2.c("client_id"));
						backendResponse.c("request", requestdata);
						final NetworkingService svc = a4.b_2.b().d(NetworkingService.class);
						return svc.performBackendRequest("POST", "patient_api/v1/patients/reset_password", null, backendResponse);
					}
				})
				.doOnNext(response -> {
					if (response.b == d_2.a_2.SUCCESS) {
						b4.a_2.k().edit().putString(CURRENT_NEW_EMAIL_TAG, savedEmail).apply();
						b4.a_2.k().edit().putLong(NEW_PIN_SENT_LMD, new Date().getTime()).apply();
					}
				})
				.observeOn(AndroidSchedulers.mainThread());


		// Only ERROR shows the translated message. Every other status counts as success: the
		// header is refreshed and marked dirty, the PIN panel is shown, and a confirmation dialog
		// hides the keyboard when closed.
		final Disposable dEmailReset = chainEmailReset.flatMap(response -> {
					btnNext.setBusy(false);
					if (response.b == d_2.a_2.ERROR) {
						dialogHelper = new DialogHelper(this, "", a4.e_2.c(response.a), a4.e_2.c("ok"), null);
						return dialogHelper.getObservable().flatMap(t -> {
							dialogHelper.close();
							return Observable.empty();
						});
					} else {
						pinHeaderLabel.g(a4.e_2.d("email_code_ready_title", savedEmail.toUpperCase()));
						pinHeaderLabel.dirty();
						currentStep = STEP_PIN;
						updateUiVisibility(emailStep, pinStep, passStep);
						root.applyToChildren();
						dialogHelper = new DialogHelper(this, "", a4.e_2.c("password_reset_success"), a4.e_2.c("ok"), null);
						return dialogHelper.getObservable().flatMap(t -> {
							dialogHelper.close();
							btnNext.hideKeyboard();
							return Observable.empty();
						});
					}
				}
		).subscribe();

		disposables.add(dEmailReset);

		// Step 2 Action: PIN -> Confirms, then switches to Password Entry (Step 3)
		final Observable<d_2> chainPinConfirm = btnStartReset.onClickWithBusyCheck()
				.map(t -> {
							pinForm.validate();
							if (!pinForm.isValid()) {
								t.setBusy(false);
								Log.d("ToolbarActivity", "pinForm is not valid");
								final AlertDialog.Builder builder = new AlertDialog.Builder(this);
								builder.setTitle(a4.e_2.c("error"));
								builder.setMessage(pinForm.getFirstErrorString(""));
								builder.setPositiveButton(a4.e_2.c("ok"), (dialog, which) -> dialog.cancel());
								builder.show();
								return false;
							}
							return true;
						}
				)
				.observeOn(Schedulers.io())
				.flatMap(b -> {
					if (b) {
						final String value = pinForm.getField(PIN_FIELD).getValue();
						final b_2 params = new b_2();
						// Spaces are removed so that a PIN typed as "12 34 56" is sent as
						// "123456".
						final String PIN = value.replaceAll(" ", "");
						d_2 response2 = new d_2("confirm_pin");

						params.b("client_id", a4.e_2.c("client_id"));
						params.b("pin", PIN);
						params.b("email", savedEmail.trim());

						response2.c("request", params);
						final NetworkingService svc = a4.b_2.b().d(NetworkingService.class);

						// We verify PIN with backend now
						return svc.performBackendRequest("POST", "patient_api/v1/patients/reset_password_pin", null, response2).map(resp -> {
							// The response counts as SUCCESS only when code is 200 and the
							// returned object's c is non-empty; a 200 without a token is turned
							// into ERROR.
							if ((int) resp.b("code") == 200) {
								final g4.a_2 xmlCheck = resp.b("xml");
								if (xmlCheck != null && xmlCheck.c != null && !xmlCheck.c.isEmpty()) {
									// TOKEN FOUND!  Save it for the second step.
									savedToken = xmlCheck.c;

									// Important: We do NOT switch steps yet.
									// We just mark success so we can reveal the next field.
									resp.b = d_2.a_2.SUCCESS;

									// With the email preference gone, reopening the screen no
									// longer resumes at the PIN step once the token is obtained.
									b4.a_2.k().edit().remove(CURRENT_NEW_EMAIL_TAG).apply();
									return resp;
								}
							}
							resp.b = d_2.a_2.ERROR;
							return resp;
						});
					} else {
						return Observable.empty();
					}
				})
				.observeOn(AndroidSchedulers.mainThread());


		// Runs on the main thread. On SUCCESS the password panel is shown while the PIN panel is
		// hidden; any other status leads to the error dialog.
		final Disposable dPinConfirm = chainPinConfirm.subscribe(resp -> {
			btnStartReset.setBusy(false);

			if (resp.b == d_2.a_2.SUCCESS) {
				// Success! Switch to Step 3 to let user type New Password
				currentStep = STEP_PASSWORD;
				updateUiVisibility(emailStep, pinStep, passStep);
				root.applyToChildren();
			} else {
				// handle error
				final AlertDialog.Builder builder = new AlertDialog.Builder(this);
				// A 410 also opens BackendInfoActivity with error_code "410_error". The dialog
				// then has only a title, while other errors show the translated message and the
				// response code for support.
				if ((int) resp.b("code") ==  410 ) {
					builder.setTitle("App Version ist nicht aktuell");
					// open backend info screen
					final Intent backendInfoDetailsIntent = new Intent(this, BackendInfoActivity.class);
					backendInfoDetailsIntent.putExtra("error_code", "410_error");
					startActivity(backendInfoDetailsIntent);
				} else {
					builder.setTitle("Error");
					builder.setMessage(a4.e_2.c(resp.a) + "\n\nNennen Sie bitte bei der Support-Anfrage diesen Code: " + resp.a("code"));
				}
				builder.setPositiveButton(R.string.ok, null);
				builder.show();
			}
		});

		disposables.add(dPinConfirm);

		// Interaction to change email (goes back to Step 1)
		lblReEnter.view.setOnClickListener(v -> {
			pinForm.setValue(PIN_FIELD, "");
			currentStep = STEP_EMAIL;
			savedEmail = "";
			if (prefs != null) prefs.edit().remove(CURRENT_NEW_EMAIL_TAG).commit();
			updateUiVisibility(emailStep, pinStep, passStep);
			root.applyToChildren();
		});

		// The chain runs validation, then the password check, then the reset request, then error
		// handling, then login. Each stage passes a response on only when the stage before it
		// succeeded.
		final Disposable dPassReset = btnComplete.onClickWithBusyCheck()
				.map(t -> {
							newPassForm.validate();
							if (!newPassForm.isValid()) {
								Log.d("ToolbarActivity", "newPassForm is not valid");
								final AlertDialog.Builder builderAlert = new AlertDialog.Builder(this);
								builderAlert.setTitle(a4.e_2.c("error"));
								builderAlert.setMessage(newPassForm.getFirstErrorString(""));
								builderAlert.setPositiveButton(a4.e_2.c("ok"), (dialog, which) -> dialog.cancel());
								builderAlert.show();
								t.setBusy(false);
								return false;
							} else {
								// The progress dialog opens here on the main thread, before the
								// switch to io, so it is visible during the network work.
								progressDialog = ProgressDialog.show(t.getContext(), "", a4.e_2.c("progress_dialog_generic_message"));
							}
							return true;
						}
				)
				.observeOn(Schedulers.io())
				// Step 1: Validate the new password
				.flatMap(ok -> {
					if (ok) {
						savedNewPass = newPassForm.getField(PASS_FIELD).getValue();
						// The stored savedNewPass is used for both the reset request and the later
						// login.
						return AccountSource.validatePassword(savedNewPass);
					} else {
						return Observable.empty();
					}
				})
				// Step 2: If password validation succeeded, reset the password using the token
				.flatMap(r -> {
					if (r.b == d_2.a_2.SUCCESS) {
						d_2 response3 = new d_2("reset_pass_complete");

						final b_2 params = new b_2();
						params.b("new_password", savedNewPass);
						params.b("token", savedToken);

						response3.c("request", params);
						final NetworkingService svc = a4.b_2.b().d(NetworkingService.class);

						// Send Token + New Password to backend
						return svc.performBackendRequest("POST", "patient_api/v1/patients/complete_password_reset", null, response3);
					} else {
						return Observable.just(r);
					}
				})
				.observeOn(AndroidSchedulers.mainThread())
				// Step 3: Show the error and stop if validation or reset failed
				.flatMap(r -> {
					if (r.b == d_2.a_2.SUCCESS) {
						return Observable.just(r);
					} else {
						btnComplete.setBusy(false);
						if (progressDialog != null && progressDialog.isShowing()) {
							progressDialog.dismiss();
						}
						final AlertDialog.Builder builder = new AlertDialog.Builder(this);
						if ((int) r.b("code") == 410) {
							builder.setTitle("App Version ist nicht aktuell");
							builder.setMessage(a4.e_2.c("body_410_error"));
						} else {
							builder.setTitle("Error");
							builder.setMessage(a4.e_2.c(r.a) + "\n\nNennen Sie bitte bei der Support-Anfrage diesen Code: " + r.a("code"));
						}
						builder.setPositiveButton(R.string.ok, null);
						builder.show();
						return Observable.empty();
					}
				})
				.observeOn(Schedulers.io())
				// Step 4: Login with new credentials
				.flatMap(r -> {
					if (r.b == d_2.a_2.SUCCESS) {
						AccountSource acc = a4.b_2.b().d(AccountSource.class);
						return acc.login(savedEmail, savedNewPass);
					} else {
						return Observable.just(r);
					}
				})
				.observeOn(AndroidSchedulers.mainThread())
				// Finale: handle the login result
				.subscribe(r -> {
					btnComplete.setBusy(false);
					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
					if (r.b == d_2.a_2.SUCCESS) {
						final GcmManager gcmManager = GcmManager.getInstance();
						gcmManager.storeRegistrationIsSentToServer(true);
						final Intent intent = new Intent(this, TabActivity.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
								Intent.FLAG_ACTIVITY_CLEAR_TASK);
						startActivity(intent);
						Toast toast = Toast.makeText(this, a4.e_2.c("wait_message"), Toast.LENGTH_LONG);
						toast.show();
						finish();
					} else if (r.b == d_2.a_2.ERROR) {  // Password was reset but the login failed
						final Intent intent = new Intent(this, LoginActivity.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
								Intent.FLAG_ACTIVITY_CLEAR_TASK);
						startActivity(intent);
						Toast toast = Toast.makeText(this, "Melden Sie sich mit Ihrem neuen Passwort an", Toast.LENGTH_LONG);
						toast.show();
						finish();
					}
				}, t -> {
					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
					btnComplete.setBusy(false);
					final AlertDialog.Builder builder = new AlertDialog.Builder(this);
					Log.d("ToolbarActivity", "login error: " + t.getMessage());
					builder.setMessage("Technische Fehlermeldung: " + t.getMessage());
					builder.setPositiveButton(R.string.ok, null);
					builder.show();
				});

		disposables.add(dPassReset);

		// Layout listeners are attached before the root view is added, so the first-pass callback
		// below can compute the layout.
		attachLayoutListeners();
		addContentView(root.view, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
	}

	@Override
	protected void onFirstLayoutPass(int width, int height) {
		super.onFirstLayoutPass(width, height);
		// Every size change recomputes the Yoga layout for the new width and height, then applies
		// it to the views.
		root.calculateLayout(width, height);
		root.apply();
	}

	@Override
	protected void onLayoutChange(int width, int height) {
		super.onLayoutChange(width, height);
		root.calculateLayout(width, height);
		root.apply();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// This runs after onCreate, so the forms already exist and only their values are refilled;
		// empty or missing values are skipped.
		super.onRestoreInstanceState(savedInstanceState);

		// Restore Step 1 (email) form fields
		String emailfrm = savedInstanceState.getString("emailfrm");
		if (emailfrm != null && !emailfrm.isEmpty()) {
			// The string saved under "emailfrm" goes back through c4.a_2.m(...).q() into the form,
			// then applyFields pushes the values into the rendered fields.
			emailForm.m(c4.a_2.m(emailfrm).q());
			emailForm.d.applyFields(false, true);
		}

		// Restore Step 2 (PIN) form fields
		String pin = savedInstanceState.getString(PIN_FIELD);
		if (pin != null && !pin.isEmpty()) {
			pinForm.setValue(PIN_FIELD, pin);
		}

		// Restore Step 3 (password) form fields
		String newPassword = savedInstanceState.getString(PASS_FIELD);
		if (newPassword != null && !newPassword.isEmpty()) {
			newPassForm.setValue(PASS_FIELD, newPassword);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Save current step and related data
		outState.putInt("current_step", currentStep);
		outState.putString("saved_token", savedToken);
		outState.putString("saved_new_pass", savedNewPass);
		outState.putString("saved_email", savedEmail);

		// Save Step 1 (email) form fields
		outState.putString("emailfrm", new c4.a_2(emailForm.i()).toString());

		// Save Step 2 (PIN) form fields
		outState.putString(PIN_FIELD, pinForm.getValue(PIN_FIELD));

		// Save Step 3 (password) form fields
		outState.putString(PASS_FIELD, newPassForm.getValue(PASS_FIELD));

		// The parent's save runs after the screen's own keys are written to the same bundle.
		super.onSaveInstanceState(outState);
	}
}
