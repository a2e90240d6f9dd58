/*
 * Supplies quiz questions from a SQLite database that ships as an app asset and is copied into the
 * app's database directory. prepareDatabase opens the database once, so that SQLiteOpenHelper's
 * onCreate or onUpgrade can raise a flag. When either flag is set, the asset file is copied over
 * the on-disk database. getQuestions and countQuestions then query the question table by set name.
 */
package info.test.kpp;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class DatabaseHelper extends SQLiteOpenHelper {
    private static String databasePath = "/data/data/info.test.kpp/databases/"; //full qualified path
    private static String databaseName = "tatabahasa";
    /**
     * oldDatabaseFullPath keeps the fixed directory. The constructor replaces databaseFullPath
     * with the path the platform reports.
     */
    private static String databaseFullPath = databasePath + databaseName;
    private static String oldDatabaseFullPath = databasePath + "old_" + databaseName;
    private boolean created = false;
    private boolean upgraded = false;
    private final Context context;
    private SQLiteDatabase database;

    public DatabaseHelper(Context context) {
        // SQLiteOpenHelper compares version 17 with the version stored in the file, and a higher
        // number here makes it call onUpgrade on the next open.
        super(context, databaseName, null, 17);
        this.context = context;
        databaseFullPath =
                context.getDatabasePath(databaseName).getAbsolutePath(); //get the real path to database
    }

    private void copyDatabaseFromAssets() throws IOException {
        // Closing first releases the helper's connection so the file can be overwritten. Reopening
        // afterwards makes the helper check the copied file's stored version before it is closed
        // again.
        close();
        FileUtil.copy(
                context.getAssets().open(databaseName), new FileOutputStream(databaseFullPath));
        getWritableDatabase().close();
    }

    public void prepareDatabase() {
        // This open is what fires onCreate or onUpgrade, so it must run before the flags are read.
        getWritableDatabase();
        if (created || upgraded) {

            try {
                copyDatabaseFromAssets();
            } catch (IOException ex) {
                // A failed copy is rethrown as an unchecked Error, which ends the caller's flow.
                throw new Error("Error copying database");
            }
            return;
        }

        try {
            if (upgraded) {
                FileUtil.copy(databaseFullPath, oldDatabaseFullPath);
                copyDatabaseFromAssets();
                SQLiteDatabase.openDatabase(oldDatabaseFullPath, null, SQLiteDatabase.OPEN_READWRITE);
                SQLiteDatabase.openDatabase(databaseFullPath, null, SQLiteDatabase.OPEN_READWRITE);
            }
        } catch (IOException ex) {
            throw new Error("Error copying database");
        }
    }

    public List<Question> getQuestions(String set) {
        List<Question> qList = new ArrayList<>();
        // With LIKE, the set value may carry SQL wildcards. Without any, it matches qset exactly,
        // except that SQLite ignores case for ASCII letters.
        String selectQuery = "SELECT  * FROM question WHERE (qset LIKE ?) ";
        database = this.getReadableDatabase();
        Cursor cursor = database.rawQuery(selectQuery, new String[]{String.valueOf(set)});
        if (cursor.moveToFirst()) {
            do {
                Question qs = new Question();
                // Columns are read by position: id, question, answer, three options, column 6 into
                // optionD, then qset. A change to the table's column order changes what lands in
                // each field.
                qs.setId(cursor.getInt(0));
                qs.setQuestion(cursor.getString(1));
                qs.setAnswer(cursor.getString(2));
                qs.setOptionA(cursor.getString(3));
                qs.setOptionB(cursor.getString(4));
                qs.setOptionC(cursor.getString(5));
                qs.setOptionD(cursor.getString(6));
                qs.setQset(cursor.getString(7));
                qList.add(qs);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return qList;
    }

    public int countQuestions(String set) {
        String countQuery = "SELECT  * FROM question WHERE (qset LIKE ?) ";
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(countQuery, new String[]{String.valueOf(set)});
        // The count is the cursor's row count, so every matching row is fetched just to be
        // counted. It is zero when the set has no questions.
        int count = cursor.getCount();
        cursor.close();
        return count;

    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // This only flags the event. The question data arrives when prepareDatabase copies the
        // asset over this file.
        created = true;
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // This is flagged the same way as onCreate, so a version bump also leads to a fresh copy
        // of the asset.
        upgraded = true;
    }
}
