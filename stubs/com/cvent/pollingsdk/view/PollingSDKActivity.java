// Stand-in for the maker's com.cvent.pollingsdk.view.PollingSDKActivity (never fetched; written from its callers,
// which start it for a result after a SUCCESS launch): lists the launched survey's questions, each with its choices,
// and on OK posts the chosen answers to the polling server through PollingSDK, then finishes with RESULT_OK.
package com.cvent.pollingsdk.view;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.cvent.pollingsdk.PollingSDK;

import org.json.JSONArray;
import org.json.JSONObject;

public class PollingSDKActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        JSONObject survey = PollingSDK.launched();
        setTitle(survey.optString("name"));
        LinearLayout list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        JSONArray questions = survey.optJSONArray("questions");
        RadioGroup[] groups = new RadioGroup[questions.length()];
        for (int i = 0; i < questions.length(); i++) {
            JSONObject question = questions.optJSONObject(i);
            TextView text = new TextView(this);
            text.setText(question.optString("text"));
            list.addView(text);
            groups[i] = new RadioGroup(this);
            JSONArray choices = question.optJSONArray("choices");
            for (int c = 0; c < choices.length(); c++) {
                RadioButton choice = new RadioButton(this);
                choice.setText(choices.optString(c));
                groups[i].addView(choice);
            }
            list.addView(groups[i]);
        }
        Button ok = new Button(this);
        ok.setText(android.R.string.ok);
        ok.setOnClickListener(v -> {
            JSONObject answers = new JSONObject();
            try {
                for (int i = 0; i < groups.length; i++) {
                    RadioButton chosen = groups[i].findViewById(groups[i].getCheckedRadioButtonId());
                    if (chosen != null) {
                        answers.put(questions.optJSONObject(i).optString("id"), chosen.getText().toString());
                    }
                }
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            new Thread(() -> {
                boolean kept;
                try {
                    kept = PollingSDK.respond(answers);
                } catch (Exception e) {
                    kept = false;
                }
                if (kept) {
                    runOnUiThread(() -> {
                        setResult(RESULT_OK);
                        finish();
                    });
                }
            }).start();
        });
        list.addView(ok);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(list);
        setContentView(scroll);
    }
}
