package info.test.kpp;

/**
 * Purchase screen of the translated question pack for motorcycles (set b); see BuyLangCar.
 */
public class BuyLangMotor extends BuyLangCar {

    @Override
    protected String pack() {
        return "motor";
    }
}
