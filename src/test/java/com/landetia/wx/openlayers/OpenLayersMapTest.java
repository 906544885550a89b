/*
 * Serves the files under target/example from a loopback HTTP server and drives them in headless
 * Chromium, once as the user through mouse and keys and once as the caller through the window
 * functions. One browser is shared by all tests. Each test reloads the page first and has its
 * browser log checked for errors afterwards. Helpers read positions from the mouse position
 * control, so most assertions compare map coordinates rather than pixels. The pixel coordinates
 * used depend on the fixed 1000×700 window.
 */
package com.landetia.wx.openlayers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.openqa.selenium.By;
import org.openqa.selenium.Keys;
import org.openqa.selenium.NoSuchElementException;
import org.openqa.selenium.StaleElementReferenceException;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.chrome.ChromeDriver;
import org.openqa.selenium.chrome.ChromeOptions;
import org.openqa.selenium.interactions.Actions;
import org.openqa.selenium.logging.LogEntry;
import org.openqa.selenium.logging.LogType;

/**
 * Drives the compiled example page in Chromium, as its user and its caller would.
 */
class OpenLayersMapTest {

    /**
     * Lat comes first, then lon: "60.0000°N, 25.0000°E" gives groups 60.0000, N, 25.0000, E.
     */
    private static final Pattern READOUT =
            Pattern.compile("(\\d+\\.\\d{4})\u00B0([NS]), (\\d+\\.\\d{4})\u00B0([EW])");
    /**
     * The popup's text for the overlay: signed lon, degree sign, signed lat, degree sign, then the
     * overlay's time and UTC, separated by spaces.
     */
    private static final Pattern CURSOR_VALUES =
            Pattern.compile("(-?\\d+\\.\\d{4}) \u00B0 (-?\\d+\\.\\d{4}) \u00B0 2026-12-17T12:00:00Z UTC");
    /**
     * Pixel centre of the map element, recomputed in open before each test.
     */
    private static int cx, cy;

    private static HttpServer server;
    private static String url;
    private static ChromeDriver driver;

    @BeforeAll
    static void start() throws Exception {
        Path root = Path.of("target/example").toAbsolutePath();
        Map<String, String> types = Map.of("html", "text/html", "js", "text/javascript",
                "css", "text/css", "png", "image/png", "gif", "image/gif");
        // Port 0 lets the system pick a free port, and only loopback can connect.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // Drops the leading slash and normalizes the path; the startsWith check turns any path
            // that climbs out of root with ".." into a 404.
            Path file = root.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
            if (file.startsWith(root) && Files.isRegularFile(file)) {
                String name = file.getFileName().toString();
                exchange.getResponseHeaders().set("Content-Type",
                        types.getOrDefault(name.substring(name.lastIndexOf('.') + 1), "text/plain"));
                byte[] body = Files.readAllBytes(file);
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            } else {
                // A length of -1 sends the 404 with no body.
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        server.start();
        // Uses the port the server actually bound.
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/example/index.html";
        // The one browser shared by every test; phoneGetsTheMobileToolBar starts its own.
        driver = chrome(null);
    }

    @AfterAll
    static void stop() {
        driver.quit();
        server.stop(0);
    }

    static ChromeDriver chrome(String userAgent) {
        ChromeOptions options = new ChromeOptions();
        options.setBinary("/usr/bin/chromium");
        // The window size fixes the page pixels the tests click, such as (800, 500).
        options.addArguments("--headless=new", "--no-sandbox", "--disable-gpu", "--disable-quic",
                "--no-first-run", "--disable-background-networking", "--disable-component-update",
                "--disable-sync", "--window-size=1000,700");
        if (userAgent != null) {
            options.addArguments("--user-agent=" + userAgent);
        }
        // Browser logging must be on for noScriptErrors to read anything.
        options.setCapability("goog:loggingPrefs", Map.of(LogType.BROWSER, "ALL"));
        return new ChromeDriver(options);
    }

    @BeforeEach
    void open() {
        driver.get(url);
        // The mouse position control shows up once the map has been built.
        waitFor(() -> !driver.findElements(By.className("olControlMousePosition")).isEmpty());
        cx = byId("map-map").getSize().getWidth() / 2;
        cy = byId("map-map").getSize().getHeight() / 2;
    }

    /** Every job runs without a script error; tiles answer 404 as no tile server exists. */
    @AfterEach
    void noScriptErrors() {
        // Level 900 is java.util.logging WARNING, so warnings and severe entries count, except
        // those mentioning 404.
        List<String> errors = driver.manage().logs().get(LogType.BROWSER).getAll().stream()
                .filter(e -> e.getLevel().intValue() >= 900).map(LogEntry::getMessage)
                .filter(m -> !m.contains("404")).collect(Collectors.toList());
        assertEquals(List.of(), errors);
    }

    static void waitFor(BooleanSupplier condition) {
        // Polls every 50 ms for up to 5 seconds and fails the test on timeout.
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
            sleep(50);
        }
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    static WebElement byId(String debugId) {
        // GWT prefixes every debug id with "gwt-debug-".
        return driver.findElement(By.id("gwt-debug-" + debugId));
    }

    static boolean pressed(String debugId) {
        // A pressed toggle button carries a class containing "ToggleButton-down".
        return byId(debugId).getDomAttribute("class").contains("ToggleButton-down");
    }

    static Actions mouse() {
        return new Actions(driver);
    }

    /** Moves the mouse to a page point in steps the mouse position control writes on. */
    static String hover(int x, int y) {
        // The extra step right and back makes the browser fire mouse moves at the target point, so
        // the readout updates.
        mouse().moveToLocation(x, y).moveByOffset(1, 0).moveByOffset(-1, 0).perform();
        return driver.findElement(By.className("olControlMousePosition")).getText();
    }

    /** @return lon, lat read off the mouse position at a page point */
    static double[] lonLat(int x, int y) {
        String readout = hover(x, y);
        Matcher m = READOUT.matcher(readout);
        assertTrue(m.matches(), readout);
        // Returned as lon then lat, with W and S negated: "33.5000°S, 70.0000°W" gives {-70,
        // -33.5}.
        return new double[] {Double.parseDouble(m.group(3)) * (m.group(4).equals("W") ? -1 : 1),
                Double.parseDouble(m.group(1)) * (m.group(2).equals("S") ? -1 : 1)};
    }

    static void click(int x, int y) {
        mouse().moveToLocation(x, y).click().perform();
    }

    static String distances() {
        // Cells alternate value and unit, e.g. "123.45 km 76.71 mi 66.66 nmi".
        return byId("map-distance-label").findElements(By.tagName("td")).stream()
                .map(WebElement::getText).collect(Collectors.joining(" "));
    }

    static boolean shown(String debugId) {
        try {
            return byId(debugId).isDisplayed();
        } catch (NoSuchElementException | StaleElementReferenceException gone) {
            return false;
        }
    }

    static double haversineKm(double[] a, double[] b) {
        // Haversine on a sphere of radius 6371 km; (0,0) to (1,0) gives about 111.19 km.
        double dLat = Math.toRadians(b[1] - a[1]), dLon = Math.toRadians(b[0] - a[0]);
        double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(a[1]))
                * Math.cos(Math.toRadians(b[1])) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * 6371 * Math.asin(Math.sqrt(h));
    }

    /** @return the number of features drawn on the vector layers */
    static int features() {
        // Counts the children of each SVG vector root, whose ids end in _vroot.
        return driver.findElements(By.cssSelector("g[id$=_vroot] > *")).size();
    }

    @Test
    void pageShowsToolBarAndControls() {
        assertEquals("Pan", byId("map-panbutton").getDomAttribute("title"));
        assertEquals("Drag and zoom", byId("map-zoombutton").getDomAttribute("title"));
        assertEquals("Measure distance", byId("map-measurebutton").getDomAttribute("title"));
        assertEquals("Show values under cursor", byId("map-cursorbutton").getDomAttribute("title"));
        assertEquals("Zoom to default area", byId("map-resetextentbutton").getDomAttribute("title"));
        // Pan is pressed on load.
        assertTrue(pressed("map-panbutton"));
        assertFalse(pressed("map-zoombutton"));
        for (String control : List.of("olControlLayerSwitcher", "olControlMousePosition",
                "olControlScaleLine", "olControlPanZoom", "olControlAttribution")) {
            assertFalse(driver.findElements(By.className(control)).isEmpty(), control);
        }
        assertTrue(driver.findElement(By.className("olControlAttribution")).getText()
                .contains("OpenStreetMap"));
    }

    @Test
    void zoomAndPanExcludeEachOtherAndZoomBoxZoomsIn() {
        // Degrees of longitude per 100 px; the zoom box must at least halve it.
        double before = lonLat(cx + 100, cy)[0] - lonLat(cx, cy)[0];
        byId("map-zoombutton").click();
        assertTrue(pressed("map-zoombutton"));
        assertFalse(pressed("map-panbutton"));
        // Drags a 200×200 box from (cx-100, cy-100) in two steps.
        mouse().moveToLocation(cx - 100, cy - 100).clickAndHold().moveByOffset(100, 100)
                .moveByOffset(100, 100).release().perform();
        waitFor(() -> lonLat(cx + 100, cy)[0] - lonLat(cx, cy)[0] < before / 2);
        byId("map-panbutton").click();
        assertTrue(pressed("map-panbutton"));
        assertFalse(pressed("map-zoombutton"));
    }

    @Test
    void measuringShowsGreatCircleDistanceAndEscapeOrDragStartsNone() {
        // Coordinates are read before measuring, since lonLat moves the mouse.
        double[] a = lonLat(400, 300);
        double[] b = lonLat(800, 500);
        byId("map-measurebutton").click();
        click(400, 300);
        assertTrue(shown("map-distance-popup"));
        // Moves through a midpoint before the second click.
        mouse().moveToLocation(600, 400).moveToLocation(800, 500).perform();
        click(800, 500);
        String[] cells = distances().split(" ");
        assertEquals(List.of("km", "mi", "nmi"), List.of(cells[1], cells[3], cells[5]));
        double km = Double.parseDouble(cells[0]);
        // 1.609344 km per mile and 1.852 km per nautical mile, each within 0.01.
        assertEquals(km / 1.609344, Double.parseDouble(cells[2]), 0.01);
        assertEquals(km / 1.852, Double.parseDouble(cells[4]), 0.01);
        // The measured distance must match the great-circle distance within 1%.
        assertEquals(haversineKm(a, b), km, km * 0.01);
        assertTrue(features() > 0);
        // The popup's left edge sits 30 px right of the end click at x=800, within 3 px.
        assertEquals(830, byId("map-distance-popup").getLocation().getX(), 3, "30 px right of the end");

        // A click after a finished measurement starts a new one, so the popup stays.
        click(300, 300);
        assertTrue(shown("map-distance-popup"));
        mouse().sendKeys(Keys.ESCAPE).perform();
        // Escape hides the popup and clears every drawn feature.
        waitFor(() -> !shown("map-distance-popup") && features() == 0);

        // A drag starting with a 3 px move must pan rather than start a measurement.
        mouse().moveToLocation(500, 500).clickAndHold().moveByOffset(3, 3).moveByOffset(20, 0)
                .release().perform();
        assertFalse(shown("map-distance-popup"));
    }

    /** @return whether the cursor popup shows the overlay's values for this lon, lat */
    static boolean cursorShows(double[] lonLat) {
        Matcher m = CURSOR_VALUES.matcher(byId("map-cursor-popup").getText());
        // Matches anywhere in the popup, with lon and lat each within 0.2 degrees.
        return m.find() && Math.abs(Double.parseDouble(m.group(1)) - lonLat[0]) < 0.2
                && Math.abs(Double.parseDouble(m.group(2)) - lonLat[1]) < 0.2;
    }

    @Test
    void cursorToolShowsValuesUnderMouseAndFreezesOnClick() {
        byId("map-cursorbutton").click();
        assertTrue(pressed("map-cursorbutton"));
        // lonLat leaves the mouse at that point, which is what the cursor tool reads.
        double[] p = lonLat(500, 300);
        waitFor(() -> cursorShows(p));
        // The base layer appears below the overlay with no values.
        assertTrue(byId("map-cursor-popup").getText().contains("Mapnik\nNo values"));
        // Checks in the page that no popup row has blank text.
        assertEquals(false, driver.executeScript("return [...document.querySelectorAll("
                + "'#gwt-debug-map-cursor-popup tr')].some(row => !row.innerText.trim())"),
                "three values leave no empty rows");
        double[] q = lonLat(700, 450);
        waitFor(() -> cursorShows(q));
        // The click freezes the popup at q.
        click(700, 450);
        var frozenAt = byId("map-cursor-popup").getLocation();
        lonLat(300, 200);
        // Waits so any update from the move away would have arrived; the values and position must
        // stay.
        sleep(700);
        assertTrue(cursorShows(q));
        assertEquals(frozenAt, byId("map-cursor-popup").getLocation());
        assertTrue(features() > 0);
        // A second click releases it, and the popup then follows the mouse again.
        click(300, 200);
        double[] r = lonLat(350, 250);
        waitFor(() -> cursorShows(r));
        assertNotEquals(frozenAt, byId("map-cursor-popup").getLocation());
        byId("map-panbutton").click();
        // Switching to pan hides the popup.
        waitFor(() -> !shown("map-cursor-popup"));
    }

    @Test
    void resetExtentReturnsToDefaultCentre() {
        // Dragging right and down moves the view west, so the centre's lon drops below 20.
        mouse().moveToLocation(cx, cy).clickAndHold().moveByOffset(50, 50).moveByOffset(150, 100)
                .release().perform();
        assertTrue(lonLat(cx, cy)[0] < 20);
        byId("map-resetextentbutton").click();
        double[] centre = lonLat(cx, cy);
        // The reset returns to the default centre, lon 25 and lat 60.
        assertEquals(25, centre[0], 0.2);
        assertEquals(60, centre[1], 0.2);
    }

    @Test
    void centerAndZoomOnLocationWithAndWithoutLocation() {
        // Calls the window function that Example's exposeToWindow publishes.
        driver.executeScript("centerAndZoomOnLocation(-70, -30, 5)");
        double[] centre = lonLat(cx, cy);
        assertEquals(-70, centre[0], 0.1);
        assertEquals(-30, centre[1], 0.1);
        // 360/256 degrees per pixel, halved over five levels: 100 × 1.40625 / 32 ≈ 4.39 degrees
        // per 100 px.
        assertEquals(100 * 360 / 256.0 / 32, lonLat(cx + 100, cy)[0] - centre[0], 0.1);
        // A null lon passes a null location.
        driver.executeScript("centerAndZoomOnLocation(null, null, 0)");
        centre = lonLat(cx, cy);
        assertEquals(0, centre[0], 1);
        assertEquals(0, centre[1], 1);
        // Expects about 35.2 degrees per 100 px (100 × 1.40625 / 4), within 1.
        assertEquals(100 * 360 / 256.0 / 4, lonLat(cx + 100, cy)[0] - centre[0], 1);
    }

    @Test
    void mousePositionNamesTheHemispheres() {
        driver.executeScript("centerAndZoomOnLocation(null, null, 2)");
        // Hovering up and right of the centre gives N and E, and the other quadrants flip the
        // letters.
        assertTrue(hover(cx + 100, cy - 100).matches("\\d+\\.\\d{4}\u00B0N, \\d+\\.\\d{4}\u00B0E"));
        assertTrue(hover(cx - 100, cy - 100).endsWith("\u00B0W"));
        assertTrue(hover(cx + 100, cy + 100).matches(".*\u00B0S, .*\u00B0E"));
        assertTrue(hover(cx - 100, cy + 100).matches(".*\u00B0S, .*\u00B0W"));
    }

    static List<String> switcherLayers() {
        // textContent is read instead of getText, since it includes label text that is not
        // rendered visibly.
        return driver.findElements(By.cssSelector(".olControlLayerSwitcher .labelSpan")).stream()
                .map(e -> e.getDomProperty("textContent")).collect(Collectors.toList());
    }

    @Test
    void removeAllLayersKeepsTheMeasurement() {
        // The base layer is listed before the overlay.
        assertEquals(List.of("Mapnik", "Overlay"), switcherLayers());
        byId("map-measurebutton").click();
        click(400, 300);
        mouse().moveToLocation(600, 400).perform();
        click(600, 400);
        // Two markers and the line's two strokes, once the deferred cancel has cleared the sketch.
        waitFor(() -> features() == 4);
        driver.executeScript("removeAllLayers()");
        // After removeAllLayers only the measurement layer is left.
        assertEquals(List.of("Measurement"), switcherLayers());
        // The two markers and the line's two strokes are still drawn.
        assertEquals(4, features());
        assertTrue(shown("map-distance-popup"));
    }

    @Test
    void doDetachCancelsTheDrawingAndTurnsToolsOff() {
        byId("map-measurebutton").click();
        click(400, 300);
        assertTrue(shown("map-distance-popup"));
        driver.executeScript("doDetach()");
        // doDetach hides the popup, releases the measure button and removes the sketch.
        waitFor(() -> !shown("map-distance-popup"));
        assertFalse(pressed("map-measurebutton"));
        assertEquals(0, features());
        // With the tools off, these clicks must start no measurement.
        click(400, 300);
        click(600, 400);
        assertFalse(shown("map-distance-popup"));
    }

    @Test
    void phoneGetsTheMobileToolBar() {
        // The user agent contains iPhone and Mobi, which UserAgentUtils.isMobileView matches.
        ChromeDriver phone = chrome("Mozilla/5.0 (iPhone; CPU iPhone OS 17_0 like Mac OS X) "
                + "AppleWebKit/605.1.15 (KHTML, like Gecko) Version/17.0 Mobile/15E148 Safari/604.1");
        try {
            phone.get(url);
            waitFor(() -> !phone.findElements(By.id("gwt-debug-map-cursorbutton")).isEmpty());
            // The mobile toolbar sits at the top, within 60 px.
            assertTrue(phone.findElement(By.id("gwt-debug-map-panbutton")).getLocation().getY() < 60);
            for (String absent : List.of("gwt-debug-map-zoombutton", "gwt-debug-map-measurebutton")) {
                assertTrue(phone.findElements(By.id(absent)).isEmpty(), absent);
            }
            assertTrue(phone.findElements(By.className("olControlMousePosition")).isEmpty());
            assertFalse(phone.findElements(By.id("gwt-debug-map-resetextentbutton")).isEmpty());
        } finally {
            // Quits in finally, so the extra browser closes even when an assertion fails.
            phone.quit();
        }
    }
}
