/*
 * Feeds GBK-encoded JSON to StreetInfoParser.parse and checks the StreetInfo it builds. The checks
 * cover the basic fields, the displayed road name, the road point that follows a given svid, and
 * the links of a vpoint. A road without points makes the whole parse return null.
 */
package com.tencent.street;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.tencent.street.data.StreetInfo;

import java.io.ByteArrayInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StreetInfoParserTest {

	@Test
	public void parsesBasicRoadsAndLinks() throws Exception {
		String json = "{\"detail\":{\"basic\":{\"svid\":\"A\",\"orix\":12.5,\"dir\":90,\"proj_type\":1,\"mlevel0\":\"2*8\"},"
				+ "\"roads\":[{\"id\":\"r1\",\"name\":\"长安街\",\"points\":[{\"x\":1,\"y\":2,\"svid\":\"A\"},{\"x\":3,\"y\":4,\"svid\":\"B\"}]}],"
				+ "\"vpoints\":[{\"svid\":\"A\",\"link\":[{\"x\":3,\"y\":4,\"svid\":\"B\",\"rdid\":\"r1\"}]}]}}";
		// The Chinese road name comes back intact only if parse decodes the bytes as GBK.
		StreetInfo info = (StreetInfo) StreetInfoParser.parse(new ByteArrayInputStream(json.getBytes("GBK")));
		assertEquals("A", info.svid);
		assertEquals(12.5, info.orix, 0);
		assertEquals(90f, info.dir, 0);
		assertEquals("2*8", info.mlevel0);
		assertEquals("长安街", info.getDisplayName());
		// On road r1 the points are A then B, so the point in front of A is B.
		assertEquals("B", info.roadList.get(0).getFrontPoint("A").svid);
		assertEquals("r1", info.vpointList.get(0).linkList.get(0).rdid);
	}

	@Test
	public void roadWithoutPointsFailsTheParse() throws Exception {
		String json = "{\"detail\":{\"basic\":{\"svid\":\"A\"},\"roads\":[{\"id\":\"r1\"}]}}";
		// The road has an id but no points, and that alone makes parse return null for the whole
		// document.
		assertNull(StreetInfoParser.parse(new ByteArrayInputStream(json.getBytes("GBK"))));
	}
}
