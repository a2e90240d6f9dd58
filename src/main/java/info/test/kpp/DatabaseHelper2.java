/*
 * Creates and migrates the local SQLite database that holds per-set high scores, bookmarked
 * questions and wrongly answered questions. onCreate builds the whole version-7 schema in one pass
 * and seeds the score tables. onUpgrade runs cumulative blocks keyed on oldVersion that add the z
 * and e score tables and their set rows. The nine score tables share one layout, _id, qset and
 * highscore, and readers rely on column position: qset is column 1 and highscore is column 2. Each
 * seeded row holds only a set name, and its score is written later by an update.
 */
package info.test.kpp;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper2 extends SQLiteOpenHelper {

    /**
     * Database file name passed to SQLiteOpenHelper; a different name opens a separate database
     * rather than migrating this one.
     */
    private static String databaseName = "stat";

    public DatabaseHelper2(Context context) {
        // Raising this number makes the framework call onUpgrade with the stored version as
        // oldVersion. onCreate runs only on a device with no database, so any schema or seed
        // change also needs an upgrade block.
        super(context, databaseName, null, 7); // 7 is current version database
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        String query = "CREATE TABLE IF NOT EXISTS b ( _id INTEGER PRIMARY KEY AUTOINCREMENT, qset TEXT, highscore TEXT )";
        db.execSQL(query);

        query = "CREATE TABLE IF NOT EXISTS d ( _id INTEGER PRIMARY KEY AUTOINCREMENT, qset TEXT, highscore TEXT )";
        db.execSQL(query);

        query = "CREATE TABLE IF NOT EXISTS bd ( _id INTEGER PRIMARY KEY AUTOINCREMENT, qset TEXT, highscore TEXT )";
        db.execSQL(query);

        // wrong and bookmark each hold a full copy of a question: question text, answer and four
        // options in columns 1 to 6. wrong adds an integer mistake counter in column 7. Both
        // tables start empty.
        query = "CREATE TABLE IF NOT EXISTS wrong ( _id INTEGER PRIMARY KEY AUTOINCREMENT, question TEXT, answer TEXT, opta TEXT, optb TEXT, optc TEXT, optd TEXT, mistake INTEGER )";
        db.execSQL(query);

        query = "CREATE TABLE IF NOT EXISTS bookmark ( _id INTEGER PRIMARY KEY AUTOINCREMENT, question TEXT, answer TEXT, opta TEXT, optb TEXT, optc TEXT, optd TEXT )";
        db.execSQL(query);

        query = "CREATE TABLE IF NOT EXISTS zb ( _id INTEGER PRIMARY KEY AUTOINCREMENT, qset TEXT, highscore TEXT )";
        db.execSQL(query);

        query = "CREATE TABLE IF NOT EXISTS zd ( _id INTEGER PRIMARY KEY AUTOINCREMENT, qset TEXT, highscore TEXT )";
        db.execSQL(query);

        query = "CREATE TABLE IF NOT EXISTS zbd ( _id INTEGER PRIMARY KEY AUTOINCREMENT, qset TEXT, highscore TEXT )";
        db.execSQL(query);

        query = "CREATE TABLE IF NOT EXISTS eb ( _id INTEGER PRIMARY KEY AUTOINCREMENT, qset TEXT, highscore TEXT )";
        db.execSQL(query);

        query = "CREATE TABLE IF NOT EXISTS ed ( _id INTEGER PRIMARY KEY AUTOINCREMENT, qset TEXT, highscore TEXT )";
        db.execSQL(query);

        query = "CREATE TABLE IF NOT EXISTS ebd ( _id INTEGER PRIMARY KEY AUTOINCREMENT, qset TEXT, highscore TEXT )";
        db.execSQL(query);

        // Each B and D table gets sets 1 to 10 and each BD table gets sets 1 to 7. Names are
        // prefix, number and suffix, e.g. 'z4BD' or 'e10D'. highscore stays NULL until a score is
        // written.
        query = "INSERT INTO b ( qset ) VALUES ('1B'), ('2B'), ('3B'), ('4B'), ('5B'), ('6B'), ('7B'), ('8B'), ('9B'), ('10B')";
        db.execSQL(query);

        query = "INSERT INTO d ( qset ) VALUES ('1D'), ('2D'), ('3D'), ('4D'), ('5D'), ('6D'), ('7D'), ('8D'), ('9D'), ('10D')";
        db.execSQL(query);

        query = "INSERT INTO bd ( qset ) VALUES ('1BD'), ('2BD'), ('3BD'), ('4BD'), ('5BD'), ('6BD'), ('7BD')";
        db.execSQL(query);

        query = "INSERT INTO zb ( qset ) VALUES ('z1B'), ('z2B'), ('z3B'), ('z4B'), ('z5B'), ('z6B'), ('z7B'), ('z8B'), ('z9B'), ('z10B')";
        db.execSQL(query);

        query = "INSERT INTO zd ( qset ) VALUES ('z1D'), ('z2D'), ('z3D'), ('z4D'), ('z5D'), ('z6D'), ('z7D'), ('z8D'), ('z9D'), ('z10D')";
        db.execSQL(query);

        query = "INSERT INTO zbd ( qset ) VALUES ('z1BD'), ('z2BD'), ('z3BD'), ('z4BD'), ('z5BD'), ('z6BD'), ('z7BD')";
        db.execSQL(query);

        query = "INSERT INTO eb ( qset ) VALUES ('e1B'), ('e2B'), ('e3B'), ('e4B'), ('e5B'), ('e6B'), ('e7B'), ('e8B'), ('e9B'), ('e10B')";
        db.execSQL(query);

        query = "INSERT INTO ed ( qset ) VALUES ('e1D'), ('e2D'), ('e3D'), ('e4D'), ('e5D'), ('e6D'), ('e7D'), ('e8D'), ('e9D'), ('e10D')";
        db.execSQL(query);

        query = "INSERT INTO ebd ( qset ) VALUES ('e1BD'), ('e2BD'), ('e3BD'), ('e4BD'), ('e5BD'), ('e6BD'), ('e7BD')";
        db.execSQL(query);

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // These blocks are not else-if: every block whose bound exceeds oldVersion runs, in order.
        // Upgrading from version 4 skips the first two blocks, adds z sets 4 to 10 in the third,
        // then creates the e tables. From version 2 the inserts add z sets 1-2, then 3, then 4-10,
        // which adds up to the ten rows (seven for zbd) that onCreate inserts.
        if ( oldVersion < 3 ) {
            String query = "CREATE TABLE IF NOT EXISTS zb ( _id INTEGER PRIMARY KEY AUTOINCREMENT, qset TEXT, highscore TEXT )";
            db.execSQL(query);

            query = "CREATE TABLE IF NOT EXISTS zd ( _id INTEGER PRIMARY KEY AUTOINCREMENT, qset TEXT, highscore TEXT )";
            db.execSQL(query);

            query = "CREATE TABLE IF NOT EXISTS zbd ( _id INTEGER PRIMARY KEY AUTOINCREMENT, qset TEXT, highscore TEXT )";
            db.execSQL(query);

            // Only sets 1 and 2 are seeded at this step; the later blocks add the rest.
            query = "INSERT INTO zb ( qset ) VALUES ('z1B'), ('z2B')";
            db.execSQL(query);

            query = "INSERT INTO zd ( qset ) VALUES ('z1D'), ('z2D')";
            db.execSQL(query);

            query = "INSERT INTO zbd ( qset ) VALUES ('z1BD'), ('z2BD')";
            db.execSQL(query);

        }

        if ( oldVersion < 4 ) {
            String query = "INSERT INTO zb ( qset ) VALUES ('z3B')";
            db.execSQL(query);

            query = "INSERT INTO zd ( qset ) VALUES ('z3D')";
            db.execSQL(query);

            query = "INSERT INTO zbd ( qset ) VALUES ('z3BD')";
            db.execSQL(query);
        }

        if ( oldVersion < 5 ) {
            String query = "INSERT INTO zb ( qset ) VALUES ('z4B'), ('z5B'), ('z6B'), ('z7B'), ('z8B'), ('z9B'), ('z10B')";
            db.execSQL(query);

            query = "INSERT INTO zd ( qset ) VALUES ('z4D'), ('z5D'), ('z6D'), ('z7D'), ('z8D'), ('z9D'), ('z10D')";
            db.execSQL(query);

            query = "INSERT INTO zbd ( qset ) VALUES ('z4BD'), ('z5BD'), ('z6BD'), ('z7BD')";
            db.execSQL(query);
        }


        // No block is keyed to version 6; any device below 7 runs this one.
        if (oldVersion < 7) {

            String query = "CREATE TABLE IF NOT EXISTS eb ( _id INTEGER PRIMARY KEY AUTOINCREMENT, qset TEXT, highscore TEXT )";
            db.execSQL(query);

            query = "CREATE TABLE IF NOT EXISTS ed ( _id INTEGER PRIMARY KEY AUTOINCREMENT, qset TEXT, highscore TEXT )";
            db.execSQL(query);

            query = "CREATE TABLE IF NOT EXISTS ebd ( _id INTEGER PRIMARY KEY AUTOINCREMENT, qset TEXT, highscore TEXT )";
            db.execSQL(query);

            /********************* MIGRATION FROM OLDER DB ********************/

            Cursor cursor = db.rawQuery("SELECT * FROM eb", null);

            // CREATE IF NOT EXISTS leaves an existing e table and its rows alone, so sets are
            // seeded only when eb is empty. ed and ebd are seeded on eb's row count alone.
            if(cursor != null) {
                if (cursor.getCount() == 0) {
                    query = "INSERT INTO eb ( qset ) VALUES ('e1B'), ('e2B'), ('e3B'), ('e4B'), ('e5B'), ('e6B'), ('e7B'), ('e8B'), ('e9B'), ('e10B')";
                    db.execSQL(query);

                    query = "INSERT INTO ed ( qset ) VALUES ('e1D'), ('e2D'), ('e3D'), ('e4D'), ('e5D'), ('e6D'), ('e7D'), ('e8D'), ('e9D'), ('e10D')";
                    db.execSQL(query);

                    query = "INSERT INTO ebd ( qset ) VALUES ('e1BD'), ('e2BD'), ('e3BD'), ('e4BD'), ('e5BD'), ('e6BD'), ('e7BD')";
                    db.execSQL(query);
                }

                cursor.close();
            }

        }
    }

}
