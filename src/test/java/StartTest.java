import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest
{
    @Test
    public void soundQuestionLeadsToMainMenu() throws Exception
    {
        Object screen = Host.toMainMenu(true);
        assertEquals(Boolean.TRUE, Host.call(Host.midlet(), "isSoundOn"));
        assertEquals(Host.get(Host.midlet(), "canvas"), Host.current());
        assertEquals(3, ((Number) Host.get(screen, "state")).intValue());
        assertTrue(((String[]) Host.get(screen, "menuItems")).length > 0);
    }
}
