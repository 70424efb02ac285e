/*
 * Follows a fresh start from the logo through the company picture to the title, where the title
 * tune plays and any key opens the main menu.
 */
package syrara;

import org.junit.Test;

import static org.junit.Assert.assertNotNull;
import static syrara.Host.*;

public class StartTest {
    /** Job 1: logo, company picture, title with "press any key" and the title tune; a key opens the main menu. */
    @Test
    public void startShowsLogoCompanyTitleThenMenu() throws Exception {
        start();
        await("company picture", () -> i("screen") == 20000 && get("companyImage") != null);
        // The title's pictures are checked through the ImageBank held in resources.
        ImageBank bank = (ImageBank) get("resources");
        await("title", () -> i("screen") == 30000 && bank.pressAnyKey != null);
        assertNotNull(bank.titleBackground);
        await("title tune", () -> tune() == 0);
        press(LEFT);
        await("main menu", () -> i("screen") == 40000);
        noErrors();
    }
}
