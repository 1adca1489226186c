package com.elbetec.praxis_app.core.activities;

import android.os.Bundle;
import android.view.ViewGroup;

import com.elbetec.praxis_app.ui.ScrollViewWithPanel;
import com.facebook.yoga.YogaEdge;

import de.monks.libs.layout.b_2;
import de.monks.libs.layout.w_2;

/**
 * Shows the text stored under the "view_url" extra in assets/texts: its first line as title, the
 * rest as body. Without one the screen stays empty.
 */
public class TextViewActivity extends ToolbarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String url = getIntent().getStringExtra("view_url");
        String[] text = url == null ? new String[]{a4.e_2.c("app_name"), ""}
                : b4.a_2.d(this, "texts/" + url + ".txt").split("\n", 2);
        toolbar.setTitle(text[0]);
        ScrollViewWithPanel scroll = new ScrollViewWithPanel(this);
        scroll.panel.setPadding(YogaEdge.ALL, b_2.c(16));
        w_2 body = new w_2(this);
        body.g(text.length > 1 ? text[1].trim() : "");
        body.applyStyles("label");
        scroll.panel.appendChild(body);
        root.appendChild(scroll);
        addContentView(root.view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }
}
