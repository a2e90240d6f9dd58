/*
 * Robolectric tests of the set lists: ExerciseList for the picked class, and its Chinese and
 * English lists, zExerciseList and eExerciseList. openLists stores the class in sselected and
 * follows the exe: link from MainActivity; opened taps a row and reports the screen it started
 * together with its set and lang extras. The tests check the pass mark and stored high scores.
 * They check that the translated lists open their first set and send other rows to the pack
 * purchase of their class until a bought key is set. They also cover an upgrade from a version 2
 * database and empty lists before any class is chosen.
 */
package info.test.kpp;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ListsTest {

    /**
     * The class is stored before MainActivity opens, because the lists read it from sselected.
     */
    private ExerciseList openLists(String selected) {
        Ui.prefs().edit().putString("sselected", selected).apply();
        MainActivity main = Ui.open(MainActivity.class, new Intent(Intent.ACTION_MAIN));
        Ui.tapLink(main, "exe:");
        return Ui.follow(ExerciseList.class);
    }

    /**
     * The result reads like ".BuyLangMotor z2B zh": short class name, set extra and lang extra,
     * where a missing extra prints as null.
     */
    private String opened(ListView list, int position) {
        Ui.tapRow(list, position, R.id.single_exe);
        Intent next = Ui.started();
        return next.getComponent().getShortClassName() + " " + next.getStringExtra("set") + " " + next.getStringExtra("lang");
    }

    @Test
    public void setListShowsScoresAndPassMarkAndOpensASet() {
        // Seeds a high score of 61 for set 2BD in table bd before the list loads.
        new ExerciseRepository(new DatabaseHelper2(RuntimeEnvironment.getApplication()))
                .updateHighscore("bd", "2BD", "61");
        ExerciseList lists = openLists("bd");
        // Class bd shows a pass mark of 59 of 70 and seven sets. A set never finished shows Belum
        // dijawab; set 2BD shows the seeded 61.
        assertEquals("Markah lulus: 59/70", Ui.text(lists, R.id.pass));
        ListView list = lists.findViewById(android.R.id.list);
        assertEquals(7, list.getAdapter().getCount());
        View first = list.getAdapter().getView(0, null, list);
        assertEquals("Set 1 (BM)", Ui.text(first, R.id.exercise));
        assertEquals("Belum dijawab", Ui.text(first, R.id.mark));
        assertEquals("Markah tertinggi: 61/70", Ui.text(list.getAdapter().getView(1, null, list), R.id.mark));
        // Row 1 opens ConceptActivity for set 2BD with no lang extra.
        assertEquals(".ConceptActivity 2BD null", opened(list, 1));
    }

    @Test
    public void translatedListsOpenTheFirstSetAndSellTheOthersUntilBought() {
        ExerciseList lists = openLists("b");
        // oldkejara opens the Chinese list. Its row 0 (z1B) opens directly, while row 1 goes to
        // BuyLangMotor with lang zh, since class b is the motorcycle pack.
        Ui.tap(lists, R.id.oldkejara);
        zExerciseList chinese = Ui.follow(zExerciseList.class);
        ListView zh = chinese.findViewById(android.R.id.list);
        assertEquals(10, zh.getAdapter().getCount());
        assertEquals(".ConceptActivity z1B null", opened(zh, 0));
        assertEquals(".BuyLangMotor z2B zh", opened(zh, 1));

        Ui.tap(lists, R.id.btnen);
        eExerciseList english = Ui.follow(eExerciseList.class);
        ListView en = english.findViewById(android.R.id.list);
        assertEquals(".BuyLangMotor e3B en", opened(en, 2));

        // After boughtEn is set, a freshly opened English list opens e3B directly. The Chinese
        // list still sends z2B to the purchase, because boughtZh is unset.
        Ui.prefs().edit().putString("boughtEn", "redeem").apply();
        english = Ui.open(eExerciseList.class, new Intent());
        en = english.findViewById(android.R.id.list);
        assertEquals(".ConceptActivity e3B null", opened(en, 2));
        assertEquals(".BuyLangMotor z2B zh", opened(zh, 1));
    }

    @Test
    public void lockedRowsOpenThePackOfTheirClass() {
        // Locked rows pick the pack by class: class d goes to BuyLangCar and class bd to
        // BuyLangBoth.
        Ui.prefs().edit().putString("sselected", "d").apply();
        ListView zh = Ui.open(zExerciseList.class, new Intent()).findViewById(android.R.id.list);
        assertEquals(".BuyLangCar z2D zh", opened(zh, 1));
        Ui.prefs().edit().putString("sselected", "bd").apply();
        ListView en = Ui.open(eExerciseList.class, new Intent()).findViewById(android.R.id.list);
        assertEquals(".BuyLangBoth e2BD en", opened(en, 1));
    }

    @Test
    public void anInstallUpgradedFromVersionTwoListsEachChineseSetOnce() {
        // Creates a version 2 stat database with a b table before the app opens it, so the app's
        // helper must upgrade it. The Chinese list must still show exactly 10 rows, one per set.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(
                RuntimeEnvironment.getApplication().getDatabasePath("stat"), null);
        old.execSQL("CREATE TABLE b ( _id INTEGER PRIMARY KEY AUTOINCREMENT, qset TEXT, highscore TEXT )");
        old.setVersion(2);
        old.close();
        ExerciseList lists = openLists("b");
        Ui.tap(lists, R.id.oldkejara);
        ListView zh = Ui.follow(zExerciseList.class).findViewById(android.R.id.list);
        assertEquals(10, zh.getAdapter().getCount());
    }

    @Test
    public void listsOpenEmptyBeforeAClassIsPicked() {
        // With no sselected stored, each of the three list screens opens with an empty adapter.
        for (Class<? extends Activity> screen : Arrays.asList(ExerciseList.class, zExerciseList.class, eExerciseList.class)) {
            ListView list = Ui.open(screen, new Intent()).findViewById(android.R.id.list);
            assertEquals(0, list.getAdapter().getCount());
        }
    }
}
