// Stand-in for amplify's default prompt view: a question over a yes and a no button, built in code so that it inflates from XML; hidden until asked.
package com.github.stkent.amplify.prompt;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class DefaultLayoutPromptView extends LinearLayout {
    private final TextView question;
    private final Button yes;
    private final Button no;

    public DefaultLayoutPromptView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setVisibility(GONE);
        question = new TextView(context);
        addView(question);
        LinearLayout buttons = new LinearLayout(context);
        yes = new Button(context);
        no = new Button(context);
        buttons.addView(yes);
        buttons.addView(no);
        addView(buttons);
    }

    /** Shows the question and its two answers; a tap on one runs its action. */
    public void ask(String text, String yesText, String noText, final Runnable onYes, final Runnable onNo) {
        question.setText(text);
        yes.setText(yesText);
        no.setText(noText);
        yes.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onYes.run();
            }
        });
        no.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onNo.run();
            }
        });
        setVisibility(VISIBLE);
    }
}
