package com.elbetec.praxis_app.register;

import android.app.Activity;
import android.content.Intent;

import com.elbetec.praxis_app.account.activities.LoginActivity;
import com.elbetec.praxis_app.settings.activities.NewEmailActivity;

import java.util.HashMap;
import java.util.Map;

/**
 * Leads through the registration steps and keeps the values they gather.
 */
public class RegisterDispatcher {

    private static final RegisterDispatcher INSTANCE = new RegisterDispatcher();
    private static final String[] STEPS = {"email"};
    private static final Class<?>[] STEP_ACTIVITIES = {NewEmailActivity.class};
    private final Map<String, String> values = new HashMap<>();

    public static RegisterDispatcher getInstance() {
        return INSTANCE;
    }

    public void setValue(String key, String value) {
        values.put(key, value);
    }

    public String getValue(String key) {
        return values.get(key);
    }

    /** The screen after that step (the first for null), with its step as "current_step"; after the last, the login. */
    public Intent activityForNextStep(Activity activity, String currentStep) {
        int next = 0;
        for (int i = 0; i < STEPS.length; i++) {
            if (STEPS[i].equals(currentStep)) next = i + 1;
        }
        if (next >= STEPS.length) return new Intent(activity, LoginActivity.class);
        return new Intent(activity, STEP_ACTIVITIES[next]).putExtra("current_step", STEPS[next]);
    }
}
