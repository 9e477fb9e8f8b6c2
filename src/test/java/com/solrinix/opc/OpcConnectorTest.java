/*
 * Connects OpcConnector to a PLC gateway and checks one item group. Changes reach the group's
 * callback with their old and new values, and syncWrite picks the item by owner and alias. Two of
 * the three items carry the same alias under different owners. The callback queues the item, old
 * value and new value, which the first test polls; all tests share the group and the connector.
 */
package com.solrinix.opc;

import static org.junit.Assert.assertEquals;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ralvolor.wcs.stubs.PlcGateway;

public class OpcConnectorTest {
	private static PlcGateway plc;
	private static OpcConnector opc;
	private static ItemGroup group;
	private static final Object OWNER = "ssj01", OTHER = "ssj02";
	/**
	 * Holds up to 10 changes; add throws once the queue is full.
	 */
	private static final BlockingQueue<Object[]> changes = new ArrayBlockingQueue<Object[]>(10);

	@BeforeClass
	public static void connect() throws Exception {
		plc = new PlcGateway(0, 0);
		opc = OpcConnector.getInstance();
		// The connector sends its requests through the gateway.
		opc.setPortRequest(plc.getPortRequest());
		group = new ItemGroup("g1");
		group.addItem(item("DB200,B10", "jobType", OWNER, true, (short) 16));
		// Same alias as the next item, told apart only by owner.
		group.addItem(item("DB200,W12", "目标站", OWNER, false, (short) 18));
		group.addItem(item("DB200,W20", "目标站", OTHER, false, (short) 18));
		// the way DeviceFacade.dataChanged reads a callback
		group.addCallbackListener(evt -> {
			ItemGroup g = (ItemGroup) evt.getSource();
			for (int i = 0; i < evt.getCntItems(); i++)
				changes.add(new Object[] { g.getCachedActiveItems()[i], g.getCachedOldValues()[i],
						g.getCachedActiveItems()[i].getValue() });
		});
		// The group is added before connect.
		opc.addGroup(group);
		opc.connect();
	}

	private static Item item(String id, String alias, Object owner, boolean active, short vt) {
		Item i = new Item(id, new Variant(vt));
		i.setAlias(alias);
		i.setOwner(owner);
		i.setActive(active);
		return i;
	}

	@AfterClass
	public static void close() throws Exception {
		opc.disconnect();
		plc.close();
	}

	@Test
	public void plcSignalReachesOwnerWithOldAndNewValue() throws Exception {
		assertEquals("ok", plc.command("set g1 DB200,B10 5"));
		Object[] c = changes.poll(5, TimeUnit.SECONDS);
		assertEquals(OWNER, ((Item) c[0]).getOwner());
		// The item starts at 0.
		assertEquals(0, ((Variant) c[1]).iValue);
		assertEquals(5, ((Variant) c[2]).iValue);
		// a signed byte item: 200 from the PLC reads as -56
		plc.set("g1", "DB200,B10", 200);
		c = changes.poll(5, TimeUnit.SECONDS);
		assertEquals(5, ((Variant) c[1]).iValue);
		// Read as a signed byte, 200 becomes 200 − 256 = −56.
		assertEquals(-56, ((Variant) c[2]).iValue);
	}

	@Test
	public void syncWriteByAliasWritesTheOwnersItem() {
		group.syncWrite(OTHER, "目标站", 1204);
		int i = group.indexOfItemByAlias(OTHER, "目标站");
		assertEquals(1204, group.getItem(i).getValue().iValue);
		assertEquals(Integer.valueOf(1204), plc.get("g1", "DB200,W20"));
		// OWNER's item with the same alias stays at 0.
		assertEquals(Integer.valueOf(0), plc.get("g1", "DB200,W12"));
	}

	@Test(expected = IllegalArgumentException.class)
	public void syncWriteOfUnknownAliasFails() {
		// No item has this alias, so the write throws.
		group.syncWrite(OWNER, "任务号", 1);
	}
}
