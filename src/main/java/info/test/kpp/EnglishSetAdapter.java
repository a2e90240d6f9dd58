/*
 * Feeds a ListView with one row per Exercise set for the English listing. setItems replaces the
 * backing list and asks the view to redraw. getView fills each row with a set label and best score
 * and wires a tap handler. The language string fixed at construction decides what a tap does: row
 * 0 and every row under "paid" open ConceptActivity with the set name. Other rows go to a BuyLang
 * activity picked from "d", "b" or "bd", tagged with "en".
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

public class EnglishSetAdapter extends BaseAdapter {
    private Activity activity;
    private LayoutInflater inflater;
    private List<Exercise> items;
    /**
     * Either "paid" or a vehicle code; it is only read inside the row tap handler.
     */
    private String language;

    public EnglishSetAdapter(Activity activity,String language) {
        this.activity = activity;
        this.language = language;
        inflater = (LayoutInflater) activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // An empty list lets getCount return 0 before any data arrives.
        items = new ArrayList<Exercise>();
    }

    public void setItems(List<Exercise> items) {
        // With null, the old list stays in place and the user is offered only an Exit that
        // finishes the activity.
        if(items == null){
            new AlertDialog.Builder(activity)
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
            return;
        }
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int location) {
        return items.get(location);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        Exercise item = items.get(position);

        // A recycled row keeps its old texts and listener, which is why each of them is
        // overwritten below.
        if (convertView == null)
            convertView = inflater.inflate(R.layout.exercise_list, null);

        LinearLayout row = convertView.findViewById(R.id.single_exe);

        TextView set = convertView.findViewById(R.id.exercise);
        TextView mark = convertView.findViewById(R.id.mark);

        // Position 0 is labelled Set 1 with the Free suffix; position 4 becomes Set 5 with none.
        if(position<1)
            set.setText("Set "+String.valueOf(position+1)+" (EN)"+ " - Free");
        else
            set.setText("Set "+String.valueOf(position+1)+" (EN)");

        if(TextUtils.isEmpty(item.highscore))
            mark.setText(activity.getString(R.string.not_ans));
        else
            if(item.name.endsWith("BD"))
                mark.setText(activity.getString(R.string.highest)+": "+item.highscore+"/70");
            else
                mark.setText(activity.getString(R.string.highest)+": "+item.highscore+"/50");

        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(position<1 || language.equals("paid")) {
                    Intent go = new Intent(activity,ConceptActivity.class);
                    go.putExtra("set",item.name);
                    activity.startActivity(go);
                } else {
                    Intent launch;
                    switch (language){
                        case "d":
                            launch = new Intent(activity,BuyLangCar.class);
                            break;
                        case "b":
                            launch = new Intent(activity,BuyLangMotor.class);
                            break;
                        case "bd":
                            launch = new Intent(activity,BuyLangBoth.class);
                            break;
                        // Unknown language values leave the tap without effect.
                        default:
                            return;
                    }
                    // The purchase activity gets "en" plus the set name of the tapped row.
                    launch.putExtra("lang","en");
                    launch.putExtra("set",item.name);
                    activity.startActivity(launch);
                }
            }
        });

        return convertView;
    }

}
