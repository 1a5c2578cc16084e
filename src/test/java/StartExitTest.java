import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * The MIDlet's start and its end, in that order, in a host of their own.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartExitTest extends Host {
	@Test
	public void a_startsOnTheStartScreenWithProgressLoaded() throws Exception {
		assertEquals(1, field("screenId"));
		assertTrue(field("menuScreen") instanceof LeftLabelHolder);
		// The host's record store starts empty.
		assertEquals(1, GameMidlet.savedLevel);
		assertEquals(0, GameMidlet.score);
	}

	@Test
	public void b_startScreenRightSoftKeyEndsTheMidlet() throws Exception {
		assertNotNull(MIDletBridge.getMIDletContext(GameMidlet.app));
		press(SOFT_RIGHT);
		assertNull(GameMidlet.canvas);
		assertNull(MIDletBridge.getMIDletContext(GameMidlet.app));
	}
}
