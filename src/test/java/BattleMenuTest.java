import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The blocking screens run on a thread of their own, as on the game thread, and take keys from
 * Emulator.press: 53 is 确定 (fire), -7 取消, -1 up and -2 down.
 */
public class BattleMenuTest {
	@BeforeClass
	public static void setUp() {
		Emulator.start();
	}

	@Test
	public void anUnpaidPurchaseReturnsFalseAndGrantsNothing() throws InterruptedException {
		CanvasHost.myTeam = new Team();
		Billing.setPaid(false);
		boolean[] result = {true};
		// Yes to the question, then 确定 on the message.
		Emulator.answer(() -> result[0] = BattleMenu.purchase(9), 53, 53);
		assertFalse(result[0]);
		assertEquals(0, CanvasHost.myTeam.money);
	}

	@Test
	public void aPaidPurchaseRunsUseItem() throws InterruptedException {
		CanvasHost.myTeam = new Team();
		Billing.setPaid(true);
		boolean[] result = {false};
		Emulator.answer(() -> result[0] = BattleMenu.purchase(9), 53);
		assertTrue(result[0]);
		assertEquals(3000, CanvasHost.myTeam.money);
	}

	@Test
	public void theShopRefusesAGoodWhenTheMoneyIsShort() throws InterruptedException {
		ItemFactory.names[0] = new String[] {"青钢剑"};
		ItemFactory.names[1] = new String[] {"金创药"};
		int[] asked = {0};
		int[] added = {0};
		CanvasHost.myTeam = new Team() {
			public boolean spendMoney(int amount) {
				asked[0] = amount;
				return false;
			}

			public void addEquipment(int id, int count) {
				added[0]++;
			}

			public void addItem(short id, short kind, int count) {
				added[0]++;
			}
		};
		// 购买, the first good (arm 0 of shopTable[0]), 确定 on the refusal, then 取消 twice.
		Emulator.answer(() -> BattleMenu.openShop(0), 53, 53, 53, -7, -7);
		assertEquals(CanvasHost.priceTable[0], asked[0]);
		assertEquals(0, added[0]);
	}

	@Test
	public void showChoiceReturnsTheChosenIndex() throws InterruptedException {
		int[] result = {-1};
		Emulator.answer(() -> result[0] = BattleMenu.showChoice("去哪里？", new String[] {"东", "南", "西"}), -2, -2, -1, 53);
		assertEquals(1, result[0]);
	}
}
