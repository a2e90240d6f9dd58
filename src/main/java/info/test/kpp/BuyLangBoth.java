package info.test.kpp;

/**
 * Purchase screen of the translated question pack for both classes (set bd); see BuyLangCar.
 */
public class BuyLangBoth extends BuyLangCar {

    @Override
    protected String pack() {
        return "both";
    }
}
