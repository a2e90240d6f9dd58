package info.test.kpp;

/**
 * One question set of a score table: its qset name and its stored high score (null until the set
 * is first finished).
 */
public class Exercise {
    public String name;
    public String highscore;

    public Exercise(String name, String highscore) {
        this.name = name;
        this.highscore = highscore;
    }
}
