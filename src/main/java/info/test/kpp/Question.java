/*
 * Plain holder for one quiz question, its answer, four options and a mistake count, filled by
 * ExerciseRepository from bookmark and wrong rows.
 */
package info.test.kpp;

public class Question {

    private String question;
    private String answer;
    private String optionA;
    private String optionB;
    private String optionC;
    private String optionD;
    /**
     * Kept as text because getWrongQuestions reads the integer mistake column with getString.
     */
    private String mistake;

    /**
     * Every field starts as an empty string, so getters return non-null values until a setter is
     * given null.
     */
    public Question() {
        this.question = "";
        this.answer = "";
        this.optionA = "";
        this.optionB = "";
        this.optionC = "";
        this.optionD = "";
        this.mistake = "";
    }

    public void setId(int id) {

    }

    public void setQset(String qset) {

    }

    public String getAnswer() {
        return answer;
    }

    public void setAnswer(String answer) {
        this.answer = answer;
    }

    public String getOptionA() {
        return optionA;
    }

    public void setOptionA(String optionA) {
        this.optionA = optionA;
    }

    public String getOptionB() {
        return optionB;
    }

    public void setOptionB(String optionB) {
        this.optionB = optionB;
    }

    public String getOptionC() {
        return optionC;
    }

    public void setOptionC(String optionC) {
        this.optionC = optionC;
    }

    public String getOptionD() {
        return optionD;
    }

    public void setOptionD(String optionD) {
        this.optionD = optionD;
    }

    public String getQuestion() {
        return question;
    }

    public void setQuestion(String question) {
        this.question = question;
    }

    public String getMistake() {
        return mistake;
    }

    public void setMistake(String mistake) {
        this.mistake = mistake;
    }
}
