/*
 * Runs QSearch against StandInServer under Robolectric. Each test starts a search, Answer records
 * what the listener receives, and await runs the main looper until a code arrives. Most tests
 * first call behindKeyCheck, which installs a callback that reports the key as available, so they
 * exercise the search itself. The key tests leave the callback alone to reach the refusal paths.
 * Other tests call AuthFacade, NetworkStats, MapUtils and the lookup of a city by position. The
 * expected names, counts and coordinates are those of the data StandInServer answers with.
 */
package com.tencent.mapapi.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.tencent.mapapi.poi.QGeocoderInfo;
import com.tencent.mapapi.poi.QPlaceMark;
import com.tencent.mapapi.poi.QPoiInfo;
import com.tencent.mapapi.poi.QPoiResult;
import com.tencent.mapapi.route.QBusLineInfo;
import com.tencent.mapapi.route.QBusRoutePlan;
import com.tencent.mapapi.route.QBusRouteSegment;
import com.tencent.mapapi.route.QDriveRouteInfo;
import com.tencent.mapapi.route.QPlaceInfo;
import com.tencent.mapapi.route.QRouteQueryResultChoice;
import com.tencent.mapapi.route.QRouteSearchResult;
import com.tencent.mapapi.search.AuthFacade;
import com.tencent.mapapi.search.AuthListener;
import com.tencent.mapapi.search.MapUtils;
import com.tencent.mapapi.search.NetworkStats;
import com.tencent.stubs.StandInServer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class QSearchTest {

	/**
	 * Funnels every callback through set. code and result hold the latest answer, while codes
	 * keeps every code in order, so a test can count the answers. Tests set code back to null
	 * before the next search, because await stops as soon as code is non-null.
	 */
	static final class Answer implements QSearch.QSearchListener {
		Integer code;
		Object result;
		final List<Integer> codes = new ArrayList<Integer>();

		private void set(int c, Object r) { code = c; result = r; codes.add(c); }
		public void onGetSmartTrips(int c, List<String> r) { set(c, r); }
		public void onGetPoiSearch(int c, QPoiResult r) { set(c, r); }
		public void onGetRouteSearchResult(int c, QRouteSearchResult r) { set(c, r); }
		public void onGetBusLineSearch(int c, QBusLineInfo r) { set(c, r); }
		public void onGetReverseGeocoder(int c, QPlaceMark r) { set(c, r); }
		public void onGetGeocoder(int c, QGeocoderInfo r) { set(c, r); }
	}

	static final GeoPoint TIANANMEN = new GeoPoint(39908700, 116397500);

	Application app;
	Answer answer = new Answer();
	QSearch search;

	@Before
	public void setUp() throws Exception {
		StandInServer.start();
		app = RuntimeEnvironment.getApplication();
		search = new QSearch((Context) app, "key", answer);
	}

	/** Tests start behind the key check: the key service's answer is taken as given. */
	static void behindKeyCheck(QSearch search) throws Exception {
		// Replaces the private callback field by reflection, so the field name must match QSearch,
		// or getDeclaredField throws NoSuchFieldException. The replacement reports the key as
		// available, gives the app key, is never trying, and ignores task results.
		Field f = QSearch.class.getDeclaredField("callback");
		f.setAccessible(true);
		f.set(search, new QSearch.SearchCallback() {
			public boolean isKeyAvailable2() { return true; }
			public String getAppKey() { return "key"; }
			public boolean isTrying() { return false; }
			public void onTaskResult(int cnt) { }
		});
	}

	/**
	 * Waits at most 1000 rounds of 10 ms, about ten seconds. On timeout it ends without error, so
	 * the caller's check of code is what fails.
	 */
	static void await(Answer answer) throws Exception {
		for (int i = 0; i < 1000 && answer.code == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	/**
	 * started is the search method's return value, and false means the search was refused at once.
	 * run then waits for the answer, requires KQRESULT_OK, and returns the result for the test to
	 * cast.
	 */
	private Object run(boolean started) throws Exception {
		assertTrue(started);
		await(answer);
		assertEquals(Integer.valueOf(QSearch.QSearchListener.KQRESULT_OK), answer.code);
		return answer.result;
	}

	/**
	 * Valid only for a list result, since it casts poiResult to QPoiData. An area result would
	 * throw ClassCastException here.
	 */
	private static List<String> names(QPoiResult result) {
		List<String> names = new ArrayList<String>();
		for (QPoiInfo poi : ((QPoiResult.QPoiData) result.poiResult).poiList) {
			names.add(poi.name);
		}
		return names;
	}

	@Test
	public void refusedKeyAnswersAppKeyError() throws Exception {
		// the second search is queued before the key service has answered the first
		PausedExecutorService background = new PausedExecutorService();
		// PausedExecutorService holds the AsyncTask background work until runAll. Both searches
		// are therefore queued before either reaches the key service, and each must still answer
		// once, with code 5.
		ShadowPausedAsyncTask.overrideExecutor(background);
		assertTrue(search.poiSearch("北京", "站"));
		assertTrue(search.busLineSearch("bj1"));
		background.runAll();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("[5, 5]", answer.codes.toString());
		answer.code = null;
		// After the refusal, a later search returns false and sets KQRESULT_APPKEY_ERROR at once,
		// with no waiting.
		assertEquals(false, search.smartTripSearch("北京", "站"));
		assertEquals(Integer.valueOf(QSearch.QSearchListener.KQRESULT_APPKEY_ERROR), answer.code);
		assertEquals(Integer.valueOf(2), new KeyVerifier("key").queryErrorCode());
	}

	@Test
	public void searchOfAMapIsRefusedBeforeAndAfterTheMapsKeyCheck() throws Exception {
		// the key service answers the map's check only once it is back
		StandInServer.stop();
		// LoadStatus is static, so it is reset here. Otherwise this map's key check would start
		// from a status left by an earlier test.
		LoadStatus.reset();
		MapView map = MapViewTest.layOut(new MapView(app, "key"));
		QSearch mapSearch = new QSearch(map, answer);
		// The check cannot finish while the server is down, yet the search is already refused with
		// KQRESULT_APPKEY_ERROR.
		assertEquals(false, mapSearch.busLineSearch("bj1"));
		assertEquals(Integer.valueOf(QSearch.QSearchListener.KQRESULT_APPKEY_ERROR), answer.code);

		StandInServer.start();
		// Now that the server answers, the map's check is waited for until it reaches FAIL. A
		// failed check keeps refusing searches.
		MapViewTest.await(() -> LoadStatus.status == LoadStatus.KeyStatus.FAIL);
		assertEquals(LoadStatus.KeyStatus.FAIL, LoadStatus.status);
		answer.code = null;
		assertEquals(false, mapSearch.busLineSearch("bj1"));
		assertEquals(Integer.valueOf(QSearch.QSearchListener.KQRESULT_APPKEY_ERROR), answer.code);
		// This map was not made through MapViewTest's laidOut, so nothing else destroys it.
		map.destroy();
	}

	@Test
	public void authFacadeIsRefused() throws Exception {
		// The value 99 marks that no answer has come yet. The loop below only sleeps, for up to
		// five seconds, so onAuthResult must arrive without the main looper running.
		final int[] result = { 99 };
		AuthFacade.init(app, new AuthListener() {
			public void onAuthResult(int errorCode) { result[0] = errorCode; }
		});
		assertTrue(AuthFacade.authenticate("app", "AAAA-BBBB-CCCC-DDDD"));
		for (int i = 0; i < 500 && result[0] == 99; i++) Thread.sleep(10);
		assertEquals(2, result[0]);
		AuthFacade.release();
		// Once released, authenticate returns false.
		assertEquals(false, AuthFacade.authenticate("app", "AAAA-BBBB-CCCC-DDDD"));
	}

	@Test
	public void smartTripSuggestsPlacesOfTheCity() throws Exception {
		behindKeyCheck(search);
		assertEquals("[北京站, 北京西站]", run(search.smartTripSearch("北京", "站")).toString());
	}

	@Test
	public void poiSearchPagesTheCity() throws Exception {
		behindKeyCheck(search);
		// With a capacity of 2, totalPoiNum still counts all 4 matches, while poiList holds only
		// the two places of the page asked for.
		search.setPoiPageCapacity(2);
		search.setPoiPage(1);
		QPoiResult result = (QPoiResult) run(search.poiSearch("北京", "东城区"));
		assertEquals(QPoiResult.KQPOIRESULTTYPE_POILIST, result.poiResultType);
		assertEquals(4, ((QPoiResult.QPoiData) result.poiResult).totalPoiNum);
		assertEquals("[北京站, 王府井书店]", names(result).toString());
		GeoPoint p = ((QPoiResult.QPoiData) result.poiResult).poiList.get(0).point;
		// The tolerance is 20 millionths of a degree.
		assertEquals(39902900, p.getLatitudeE6(), 20);
		assertEquals(116427200, p.getLongitudeE6(), 20);
	}

	@Test
	public void poiSearchOfAnotherCitysNameGivesThatCity() throws Exception {
		behindKeyCheck(search);
		QPoiResult result = (QPoiResult) run(search.poiSearch("北京", "上海"));
		// A keyword that is itself a city name returns KQPOIRESULTTYPE_AREA with a single QPoiInfo
		// for that city, instead of a list.
		assertEquals(QPoiResult.KQPOIRESULTTYPE_AREA, result.poiResultType);
		QPoiInfo city = (QPoiInfo) result.poiResult;
		assertEquals("上海", city.name);
		assertEquals(31239700, city.point.getLatitudeE6(), 20);
	}

	@Test
	public void poiSearchInBoundsFindsTheCityAndKeepsInside() throws Exception {
		behindKeyCheck(search);
		// The two corners span latitude 39.90 to 39.92 and longitude 116.39 to 116.42, and only
		// places inside them come back.
		QPoiResult result = (QPoiResult) run(search.poiSearchInBounds(new GeoPoint(39920000, 116390000),
				new GeoPoint(39900000, 116420000), "北京"));
		assertEquals("[天安门, 故宫博物院, 王府井书店]", names(result).toString());
	}

	@Test
	public void roundSearchKeepsTheRadius() throws Exception {
		behindKeyCheck(search);
		QPoiResult result = (QPoiResult) run(search.roundSearch("北京", TIANANMEN, 1500, "北京"));
		assertEquals(QPoiResult.KQPOIRESULTTYPE_ROUNDPOILIST, result.poiResultType);
		assertEquals("[天安门, 故宫博物院]", names(result).toString());
	}

	@Test
	public void busRouteGivesChoicesThenAPlan() throws Exception {
		behindKeyCheck(search);
		// A start name that matches several places returns KQROUTESEARCHRESULT_BUSLIST, a choice
		// list, instead of a plan. Here there are two candidates for the start.
		QRouteSearchResult choice = (QRouteSearchResult) run(search.busRouteSearch("北京", "北京", "故宫"));
		assertEquals(QRouteSearchResult.KQROUTESEARCHRESULT_BUSLIST, choice.routeSearchResultType);
		assertEquals(2, ((QRouteQueryResultChoice) choice.routeSearchResult).startList.size());

		answer.code = null;
		search.setBusRoutePolicy(QSearch.KQBUS_ROUTE_POLICY_LESSWALK);
		// Names that each resolve to one place give a plan. In the first route, segment 0 is a
		// ride and segment 1 is a walk.
		QRouteSearchResult result = (QRouteSearchResult) run(search.busRouteSearch("北京", "西站", "故宫"));
		QBusRoutePlan plan = (QBusRoutePlan) result.routeSearchResult;
		assertEquals("北京西站", plan.start.name);
		List<QBusRouteSegment> segments = plan.routeList.get(0).routeSegmentList;
		assertEquals(2, segments.size());
		assertEquals("北京西站", segments.get(0).whereGetOn);
		assertEquals("天安门", segments.get(0).whereGetOff);
		assertEquals(QBusRouteSegment.KQBUS_ROUTESEGMENT_TYPE_WALK, segments.get(1).busRouteSegmentType);

		answer.code = null;
		QPlaceInfo from = new QPlaceInfo();
		from.point = new GeoPoint(39890000, 116321400);
		QPlaceInfo to = new QPlaceInfo();
		to.point = new GeoPoint(39902900, 116427200);
		// Given as coordinates, the places skip name matching. The ride is the second segment of
		// the first route.
		plan = (QBusRoutePlan) ((QRouteSearchResult) run(search.busRouteSearchWithLocation("北京", from, to))).routeSearchResult;
		QBusRouteSegment ride = plan.routeList.get(0).routeSegmentList.get(1);
		assertEquals("北京西站", ride.whereGetOn);
		assertEquals("北京站", ride.whereGetOff);
	}

	@Test
	public void driveRouteRunsFromStartToDestination() throws Exception {
		behindKeyCheck(search);
		QRouteSearchResult result = (QRouteSearchResult) run(search.driveRouteSearch("北京", "天安门", "北京", "王府井"));
		assertEquals(QRouteSearchResult.KQROUTESEARCHRESULT_DRIVEROUTE, result.routeSearchResultType);
		QDriveRouteInfo route = (QDriveRouteInfo) result.routeSearchResult;
		// The node list runs from start to destination, and node 2, the last of the three, is the
		// destination whose coordinates are checked.
		assertEquals(3, route.routeNodeList.size());
		GeoPoint end = route.routeNodeList.get(2);
		assertEquals(39912900, end.getLatitudeE6(), 20);
		assertEquals(116410900, end.getLongitudeE6(), 20);
		assertEquals(1, route.parkingNum);
		// The taxi estimate carries the same distance as the route.
		assertEquals(route.distance, result.taxiInfo.distance);

		answer.code = null;
		QPlaceInfo from = new QPlaceInfo();
		from.name = "起点";
		from.point = TIANANMEN;
		QPlaceInfo to = new QPlaceInfo();
		to.name = "终点";
		to.point = new GeoPoint(39916300, 116397200);
		search.setDrivingRoutePolicy(QSearch.KQDRIVING_ROUTE_POLICY_SHORTDISTANCE);
		route = (QDriveRouteInfo) ((QRouteSearchResult) run(search.driveRouteSearchWithLocation("北京", from, "北京", to))).routeSearchResult;
		// With explicit points, the route ends at the given destination point.
		assertEquals(39916300, route.routeNodeList.get(2).getLatitudeE6(), 20);
	}

	@Test
	public void busLineByUid() throws Exception {
		behindKeyCheck(search);
		QBusLineInfo line = (QBusLineInfo) run(search.busLineSearch("bj1"));
		assertEquals("1路", line.name);
		assertEquals("bj1r", line.reverseUid);
		assertEquals("天安门", line.stopList.get(1).stopName);
		assertEquals(3, line.busNodeList.size());
	}

	@Test
	public void reverseGeocodeGivesTheNearestPlace() throws Exception {
		behindKeyCheck(search);
		// A point a few millionths of a degree from 故宫博物院 returns that place.
		QPlaceMark mark = (QPlaceMark) run(search.reverseGeocode(new GeoPoint(39916000, 116397000)));
		assertEquals("故宫博物院", mark.name);
		assertEquals(39916300, mark.point.getLatitudeE6(), 1);
	}

	@Test
	public void geocoderFindsTheAddress() throws Exception {
		behindKeyCheck(search);
		QGeocoderInfo info = (QGeocoderInfo) run(search.geocoder("北京市东城区王府井大街218号"));
		assertEquals("东城区", info.district);
		assertEquals(116410900, info.point.getLongitudeE6(), 1);
	}

	@Test
	public void cityByPositionUntilCleared() {
		// The city lookup needs no server and no key check. The point (0, 0) lies in no known city
		// and gives null. After clear, even TIANANMEN gives null.
		assertEquals("北京", search.getCityNameByPos(TIANANMEN));
		assertEquals("上海", search.getCityNameByPos(new GeoPoint(31239700, 121499800)));
		assertNull(search.getCityNameByPos(new GeoPoint(0, 0)));
		search.clear();
		assertNull(search.getCityNameByPos(TIANANMEN));
	}

	@Test
	public void deviceHashHasTwoDigitsForEveryByte() {
		// The digest is compared as 32 hex characters, two per byte, so a byte below 16 must keep
		// its leading zero, as in the "00" pair.
		assertEquals("d41d8cd98f00b204e9800998ecf8427e", MapUtils.md5(""));
	}

	/**
	 * Swallows InterruptedException so it can be called inside a Runnable lambda, which cannot
	 * throw checked exceptions.
	 */
	private static void pause(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}

	/**
	 * Reads a private static field of NetworkStats, so the instance argument to get is null.
	 */
	private static Object stat(String name) throws Exception {
		Field f = NetworkStats.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(null);
	}

	@Test
	public void averageTimesAreTheMeanOfTheRequestsOnRecord() throws Exception {
		Field records = NetworkStats.class.getDeclaredField("records");
		records.setAccessible(true);
		// Sets the static records list to null, so that only the two requests below are on record
		// when the averages are compared.
		records.set(null, null);
		for (int i = 0; i < 2; i++) {
			// Each request runs on its own thread and is joined before the next one starts, so the
			// calls of the two requests never interleave. Each phase lasts about 30 ms.
			Thread request = new Thread(() -> {
				NetworkStats.attachConnection(null);
				pause(30);
				NetworkStats.onSendEnd();
				pause(30);
				NetworkStats.onResponseEnd();
			});
			request.start();
			request.join();
		}
		long send = 0, response = 0;
		for (NetworkStats.RequestRecord r : (List<NetworkStats.RequestRecord>) stat("records")) {
			send += r.sendTime;
			response += r.responseTime;
		}
		// The expected averages use integer division of the sums by 2. A mean of 61.5 ms, for
		// example, must be stored as 61.
		assertEquals(send / 2, stat("avgSendTime"));
		assertEquals(response / 2, stat("avgResponseTime"));
	}

	@Test
	public void badInputNoNetworkAndBadRepliesAnswerTheirCodes() throws Exception {
		behindKeyCheck(search);
		// An empty city, and a start equal to the destination, are refused at once with
		// KQRESULT_PARAM_ERROR.
		assertEquals(false, search.poiSearch("", "站"));
		assertEquals(Integer.valueOf(QSearch.QSearchListener.KQRESULT_PARAM_ERROR), answer.code);
		assertEquals(false, search.busRouteSearch("北京", "天安门", "天安门"));
		assertEquals(Integer.valueOf(QSearch.QSearchListener.KQRESULT_PARAM_ERROR), answer.code);

		answer.code = null;
		// This search does start, so await is needed. The uid BROKEN makes StandInServer answer
		// with data that QSearch reports as KQRESULT_DATA_ERROR.
		assertTrue(search.busLineSearch("BROKEN"));
		await(answer);
		assertEquals(Integer.valueOf(QSearch.QSearchListener.KQRESULT_DATA_ERROR), answer.code);

		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, geocoder returns false and sets KQRESULT_NET_ERROR at once.
		shadowOf(cm).setActiveNetworkInfo(null);
		assertEquals(false, search.geocoder("北京"));
		assertEquals(Integer.valueOf(QSearch.QSearchListener.KQRESULT_NET_ERROR), answer.code);
	}
}
