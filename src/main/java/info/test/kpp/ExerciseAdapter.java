/*
 * Supplies a ListView with one row per exercise set. Each row is labelled by its position and
 * shows the set's best score or a not-answered text. setExercises hands in a list and triggers a
 * redraw, and tapping a row starts ConceptActivity with that set's name.
 */
package info.test.kpp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class ExerciseAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private List<Exercise> exercises;
    private Activity activity;

    public ExerciseAdapter(Activity activity) {
        this.activity = activity;
        this.inflater = (LayoutInflater) activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Starts empty so getCount and getView work before any list has been handed in.
        this.exercises = new ArrayList<Exercise>();
    }

    public void setExercises(List<Exercise> exercises) {
        // A null list leaves the current list in place and shows a dialog whose Exit button
        // finishes the host activity.
        if ( exercises == null ) {
            new AlertDialog.Builder(this.activity)
                    .setTitle("Sorry!")
                    .setMessage("Your phone doesn't support pre-built database")
                    .setNeutralButton("Exit", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            activity.finish();
                        }
                    })
                    .create()
                    .show();
        }
        else {
            this.exercises = exercises;
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return this.exercises.size();
    }

    @Override
    public Object getItem(int location) {
        return this.exercises.get(location);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {

        final Exercise exercise = this.exercises.get(i);

        if (view == null) {
            // Rows are recycled, and a view is inflated only when there is none to reuse. Because
            // of this, every field and listener below is reset on each call.
            view = this.inflater.inflate(R.layout.exercise_list, null);
        }

        LinearLayout singleExe = view.findViewById(R.id.single_exe);
        TextView exerciseGroup = view.findViewById(R.id.exercise);
        TextView highScore = view.findViewById(R.id.mark);

        int index = i + 1;
        // The label comes from the position, not the set name: the row at position 0 reads 'Set 1
        // (BM)'.
        exerciseGroup.setText("Set " + String.valueOf(index + " (BM)"));

        String mark = "";

        if ( TextUtils.isEmpty(exercise.highscore) ) {
            mark = activity.getString(R.string.not_ans);
        }
        else if ( exercise.name.endsWith("BD") ) {
            mark = activity.getString(R.string.highest)
                    + ": " + exercise.highscore + "/70";
        }
        else {
            mark = activity.getString(R.string.highest)
                    + ": " + exercise.highscore + "/50";
        }

        highScore.setText(mark);

        singleExe.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, ConceptActivity.class);
                // ConceptActivity receives the stored set name, such as 'e3BD', under the "set"
                // extra.
                intent.putExtra("set", exercise.name);
                activity.startActivity(intent);
            }
        });

        return view;
    }
}
