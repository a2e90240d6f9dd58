/*
 * Reads and writes the tables built by DatabaseHelper2: set scores in the score tables, bookmarked
 * questions, and wrongly answered questions with a mistake count. Each method asks the helper for
 * a database on every call. Values go in as bound arguments, but the table name given to
 * getHighscore, updateHighscore and getExercises is used as is and must name a score table.
 * Question rows are mapped by column position, so these readers follow DatabaseHelper2's column
 * order.
 */
package info.test.kpp;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public class ExerciseRepository {

    DatabaseHelper2 databaseHelper;
    public ExerciseRepository(DatabaseHelper2 db){
        databaseHelper = db;
    }

    /**
     * Returns column 2 of the first row whose qset matches, or an empty string when no row
     * matches. For example, table 'zb' with qset 'z3B' gives that set's stored score.
     */
    public String getHighscore(String table, String qset) {
        String query = "SELECT * FROM " + table + " WHERE qset =?";
        SQLiteDatabase db = this.databaseHelper.getReadableDatabase();
        String highscore = "";

        Cursor cursor = null;
        try {
            cursor = db.rawQuery(query, new String[]{ qset });
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                highscore = cursor.getString(2);
            }
        } finally {
            cursor.close();
        }

        return highscore;
    }

    /**
     * Newest bookmarks come first, because AUTOINCREMENT gives later inserts higher _id values.
     */
    public List<Question> getBookmarks()
    {
        List<Question> questionList = new ArrayList<Question>();

        String selectQuery = "SELECT  * FROM bookmark ORDER BY _id DESC ";

        SQLiteDatabase db = this.databaseHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);

        if (cursor.moveToFirst()) {
            do {
                Question question = new Question();
                question.setId(cursor.getInt(0));
                question.setQuestion(cursor.getString(1));
                question.setAnswer(cursor.getString(2));
                question.setOptionA(cursor.getString(3));
                question.setOptionB(cursor.getString(4));
                question.setOptionC(cursor.getString(5));
                question.setOptionD(cursor.getString(6));
                questionList.add(question);
            } while (cursor.moveToNext());
        }
        cursor.close();

        return questionList;
    }

    /**
     * Removes every bookmark row whose question text matches exactly, so duplicates added by
     * addBookmark are all removed at once.
     */
    public void deleteBookmark(String question) {
        SQLiteDatabase db = this.databaseHelper.getReadableDatabase();
        db.delete("bookmark", "question=?", new String[]{ question });
    }

    /**
     * Sets the count on every wrong row with this text. When no such row exists, nothing is
     * written and no row is created; new rows come from addWrong.
     */
    public void updateMistake(String question, Integer count){
        ContentValues newValues = new ContentValues();
        newValues.put("mistake", count);
        SQLiteDatabase db = this.databaseHelper.getWritableDatabase();
        db.update("wrong", newValues, "question=?", new String[]{ question });
    }

    /**
     * Overwrites the score for matching set rows without comparing it to the old one, so any
     * higher-score check belongs to the caller.
     */
    public void updateHighscore(String table, String set, String highscore){
        ContentValues newValues = new ContentValues();
        newValues.put("highscore", highscore);
        SQLiteDatabase db = this.databaseHelper.getWritableDatabase();
        db.update(table, newValues, "qset=?", new String[]{ set });
    }

    /**
     * Inserts without looking for an existing row; isBookmarked reports whether the question is
     * already stored.
     */
    public void addBookmark(String question, String answer, String optionA, String optionB, String optionC, String optionD){
        SQLiteDatabase db = this.databaseHelper.getWritableDatabase();
        db.execSQL("INSERT INTO bookmark (question, answer, opta, optb, optc, optd) VALUES (?, ?, ?, ?, ?, ?) ",
                new Object[]{ question, answer, optionA, optionB, optionC, optionD });
    }

    public void addWrong(String question, String answer, String optionA, String optionB, String optionC, String optionD, Integer mistake){
        SQLiteDatabase db = this.databaseHelper.getWritableDatabase();
        db.execSQL("INSERT INTO wrong (question, answer, opta, optb, optc, optd, mistake) VALUES (?, ?, ?, ?, ?, ?, ?) ",
                new Object[]{
                        question,
                        answer,
                        optionA,
                        optionB,
                        optionC,
                        optionD,
                        mistake });
    }

    /**
     * Most-missed questions come first. The integer mistake column is read back as text into
     * Question.
     */
    public List<Question> getWrongQuestions(){
        List<Question> questions = new ArrayList<Question>();
        String query = "SELECT  * FROM wrong ORDER BY mistake DESC ";

        SQLiteDatabase db = this.databaseHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery(query, null);
        if (cursor.moveToFirst()) {
            do {
                Question question = new Question();
                question.setId(cursor.getInt(0));
                question.setQuestion(cursor.getString(1));
                question.setAnswer(cursor.getString(2));
                question.setOptionA(cursor.getString(3));
                question.setOptionB(cursor.getString(4));
                question.setOptionC(cursor.getString(5));
                question.setOptionD(cursor.getString(6));
                question.setMistake(cursor.getString(7));
                questions.add(question);
            } while (cursor.moveToNext());
        }
        cursor.close();

        return questions;
    }

    public List<Exercise> getExercises(String table){
        SQLiteDatabase db = this.databaseHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM " + table, null);
        List<Exercise> exercises = new ArrayList<Exercise>();

        // The first moveToNext goes from before the first row to row 0, so an empty table gives an
        // empty list.
        while(cursor.moveToNext()) {
            String name = cursor.getString(1);
            String mark = cursor.getString(2);
            exercises.add(new Exercise(name, mark));
        }

        cursor.close();
        db.close();

        return exercises;
    }

    /**
     * Returns the mistake column of the first wrong row with this text, or 0 when the question has
     * no row.
     */
    public Integer getMistakeCount(String question){
        SQLiteDatabase db = this.databaseHelper.getReadableDatabase();
        Cursor cursor = null;
        Integer mistake = 0;
        try {
            cursor = db.rawQuery("SELECT * FROM wrong WHERE question =?", new String[]{ question });
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                mistake = cursor.getInt(7);
            }
        } finally {
            cursor.close();
        }
        return mistake;
    }

    public boolean isBookmarked(String question) {
        String selectQuery = "SELECT * FROM bookmark WHERE question =?";
        SQLiteDatabase db = this.databaseHelper.getWritableDatabase();
        Cursor c = db.rawQuery(selectQuery, new String[]{ question });
        // moveToFirst is false only when no row matches, so any matching bookmark gives true.
        boolean exists = (c.moveToFirst());
        c.close();
        db.close();
        return exists;
    }

}
