/*
 * Feeds a ListView with one row per answered quiz question, marking each row right or wrong and
 * opening ReviewActivity with that question's details when the row is tapped. The owning activity
 * builds the list and passes it in through setAnswers. Until then the adapter shows no rows,
 * because it starts with an empty list. A null list is treated as a failed database load: a dialog
 * appears whose only button finishes the activity.
 */
package info.test.kpp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class AnswerAdapter extends BaseAdapter
{

    private Activity activity;
    private LayoutInflater inflater;
    private List<AnsweredQuestion> answers;

    public AnswerAdapter(Activity a)
    {
        activity = a;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Starting with an empty list keeps getCount at zero, so the adapter can be attached to a
        // list before setAnswers is called.
        answers = new ArrayList<>();
    }

    public void setAnswers(List<AnsweredQuestion> result) {

        if (result == null) {

            // The dialog's only button is Exit, so the user can do nothing but leave the activity.
            new AlertDialog.Builder(activity).setTitle("Sorry!")
                    .setMessage("Your phone doesn't support pre-built database")
                    .setNeutralButton("Exit", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            activity.finish();
                        }
                    }).create().show();

        } else {

            answers = result;
            // Makes the attached list call getCount again and rebuild its rows from the new list.
            notifyDataSetChanged();
        }
    }


    public int getCount() {
        return answers.size();
    }

    public Object getItem(int position) {
        return answers.get(position);
    }

    public long getItemId(int position) {
        // The row position doubles as the id, so an id matches its question only while the list is
        // unchanged.
        return position;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {

        final AnsweredQuestion answeredQuestion = answers.get(position);

        // A recycled row is reused as it is. Every text, icon and listener below is set again on
        // each call, so state from the row's earlier position does not show through.
        if (convertView == null)
            convertView = inflater.inflate(R.layout.lists_row, null);

        LinearLayout qna = convertView.findViewById(R.id.questans);
        TextView question = convertView.findViewById(R.id.tvQuestionsNo);
        TextView questionResult = convertView.findViewById(R.id.tvQuestions);
        ImageView correct = convertView.findViewById(R.id.imgCorrect);
        ImageView wrong = convertView.findViewById(R.id.imgWrong);

        // Row labels count from 1: position 0 is labelled with number 1.
        question.setText("Soalan " + String.valueOf(position + 1));
        questionResult.setText(Html.fromHtml(answeredQuestion.question));

        // This is an exact, case-sensitive string comparison of the correct answer against the
        // chosen one. Exactly one of the two icons is left visible.
        if(answeredQuestion.answer.equals(answeredQuestion.answered)) {
            wrong.setVisibility(View.GONE);
            correct.setVisibility(View.VISIBLE);
        }else{
            correct.setVisibility(View.GONE);
            wrong.setVisibility(View.VISIBLE);
        }

        // A new listener is set on every bind and replaces the one from the row's previous
        // position, so a tap opens the question the row shows now.
        qna.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                Intent intent = new Intent(activity, ReviewActivity.class);

                // Every field of the question travels as a string extra. The chosen answer goes
                // under its own key next to the correct one, so the review screen gets both.
                Bundle bundle = new Bundle();
                bundle.putString("question", answeredQuestion.question);
                bundle.putString("optA", answeredQuestion.optA);
                bundle.putString("optB", answeredQuestion.optB);
                bundle.putString("optC", answeredQuestion.optC);
                bundle.putString("image", answeredQuestion.image);
                bundle.putString("answer", answeredQuestion.answer);
                bundle.putString("answered", answeredQuestion.answered);

                intent.putExtras(bundle);
                activity.startActivity(intent);
            }
        });

        return convertView;

    }

}
