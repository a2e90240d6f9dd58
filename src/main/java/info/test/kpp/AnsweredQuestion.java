/*
 * Holds one quiz question with its three options, an image reference, the correct answer and the
 * user's chosen answer, as public fields with setters used while building the review list.
 */
package info.test.kpp;

public class AnsweredQuestion {
    public String question = "";
    public String answer = "";
    public String optA, optB, optC;
    public String image, answered = "";

    public void setAnswer(String ans)
    {
        this.answer = ans;
    }

    public void setOptA(String optA)
    {
        this.optA = optA;
    }

    public void setOptB(String optB)
    {
        this.optB = optB;
    }

    public void setOptC(String optC)
    {
        this.optC = optC;
    }

    public void setImage(String img)
    {
        this.image = img;
    }

    public void setQuestion(String qns)
    {
        this.question = qns;
    }

    public void setAnswered(String ans)
    {
        this.answered = ans;
    }

}
