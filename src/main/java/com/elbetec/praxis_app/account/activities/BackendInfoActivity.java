/*
 * Builds a screen from the toolbar column plus one label with a margin on every side. The label's
 * text is e_2.c of "body_" joined to the intent's error_code extra. A missing extra gives the key
 * "body_null". The root is filled before addContentView attaches it.
 */
package com.elbetec.praxis_app.account.activities;

import android.os.Bundle;
import android.view.ViewGroup;

import com.elbetec.praxis_app.core.activities.ToolbarActivity;
import com.facebook.yoga.YogaEdge;

import de.monks.libs.layout.b_2;
import de.monks.libs.layout.w_2;

/**
 * Explains a backend answer such as 410 (app outdated): shows the text "body_" + the "error_code" extra.
 */
public class BackendInfoActivity extends ToolbarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        toolbar.setTitle(a4.e_2.c("app_name"));
        w_2 body = new w_2(this);
        body.g(a4.e_2.c("body_" + getIntent().getStringExtra("error_code")));
        body.applyStyles("label");
        body.setMargin(YogaEdge.ALL, b_2.c(16));
        root.appendChild(body);
        addContentView(root.view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }
}
