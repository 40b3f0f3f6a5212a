/*
 * Unit tests for library classes that need Android classes, run under Robolectric with a plain
 * Application. They cover merging JSON service lists, binding SQLite arguments, pooling query
 * statements, writing entities through a shared statement, a pager whose touch paging can be
 * switched off, the stamp frame's two-finger gesture, measuring constraint widgets, and arc
 * progress views. Small fakes stand in for the real collaborators: Recorder for a SQLite program,
 * ItemDb for a database, Host for a view host and Arcs for a canvas. Each test can therefore check
 * the exact binds, statements, sizes and arc geometry.
 */
package libs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.constraintlayout.core.widgets.ConstraintWidget;
import androidx.constraintlayout.core.widgets.ConstraintWidgetContainer;
import androidx.constraintlayout.core.widgets.Guideline;
import androidx.constraintlayout.core.widgets.analyzer.BasicMeasure;
import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;
import androidx.sqlite.db.SupportSQLiteStatement;
import androidx.sqlite.db.framework.FrameworkSQLiteOpenHelperFactory;
import androidx.viewpager.widget.PagerAdapter;

import com.telsarel.telsarel.stampLib.ErrorCode;
import com.telsarel.telsarel.stampLib.StampFrameLayout;
import com.telsarel.telsarel.stampLib.TelsarelStampView;
import com.telsarel.telsarel.utilities.CustomViewPager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.layout.MeasuringLayout;
import app.services.ServicesMerger;
import app.ui.arc.GradientRingView;
import app.ui.arc.StrokeArcView;
import app.ui.arc.SweepArcView;
import database.EntityWriter;
import database.SharedStatement;
import listeners.NotificationListener;
import db.sqlite.SqliteProgram;
import host.ViewHost;
import scheme.ColorScheme;

/** Library parts that run on Android classes: services merge, SQLite wrappers, layout, views. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AndroidLibsTest {

    private static final Context CONTEXT = RuntimeEnvironment.getApplication();

    @Test
    public void mergeServicesUnionsBothLists() throws Exception {
        JSONArray merged = new JSONObject(ServicesMerger.mergeServices(
                "{\"services\":[\"a\",\"b\"]}", "{\"services\":[\"b\",\"c\"]}")).getJSONArray("services");
        HashSet<String> ids = new HashSet<>();
        for (int i = 0; i < merged.length(); i++) ids.add(merged.getString(i));
        // The result is compared as a set, so neither the order of the ids nor a repeated "b"
        // would be caught.
        assertEquals(new HashSet<>(Arrays.asList("a", "b", "c")), ids);
        // Edge cases as asserted: an empty first input returns the second unchanged, identical
        // inputs return that input, and an empty first input with an empty list yields "".
        assertEquals("{\"services\":[\"x\"]}", ServicesMerger.mergeServices("", "{\"services\":[\"x\"]}"));
        assertEquals("same", ServicesMerger.mergeServices("same", "same"));
        assertEquals("", ServicesMerger.mergeServices("", "{\"services\":[]}"));
    }

    /** Writes each bind as "type index value". */
    private static final class Recorder implements SqliteProgram {
        final List<String> binds = new ArrayList<>();
        public void bindLong(int i, long v) { binds.add("long " + i + " " + v); }
        /**
         * Records only the blob's length, so the blob contents never appear in binds.
         */
        public void bindBlob(int i, byte[] v) { binds.add("blob " + i + " " + v.length); }
        public void bindNull(int i) { binds.add("null " + i); }
        public void bindString(int i, String v) { binds.add("string " + i + " " + v); }
        public void bindDouble(int i, double v) { binds.add("double " + i + " " + v); }
        public void close() { }
    }

    @Test
    public void sqlQueryBindsEachArgumentByType() {
        Recorder r = new Recorder();
        // Indexes are 1-based and each value goes to the binder for its type: 7 gives "long 1 7",
        // true gives "long 5 1", 1.5f gives "double 4 1.5", a 2-byte array gives "blob 6 2", and
        // short 3 gives "long 7 3".
        new db.sqlite.SqlQuery("select ?", new Object[]{7, "a", null, 1.5f, true, new byte[2], (short) 3})
                .bindTo(r);
        assertEquals(Arrays.asList("long 1 7", "string 2 a", "null 3", "double 4 1.5", "long 5 1", "blob 6 2",
                "long 7 3"), r.binds);
        try {
            // A Character matches no supported type, so bindTo must throw
            // IllegalArgumentException.
            new db.sqlite.SqlQuery("select ?", new Object[]{'c'}).bindTo(new Recorder());
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void pooledQueryKeepsBindsAndIsReused() {
        // Takes a query from the pool, sized for three arguments.
        database.SqlQuery q = database.SqlQuery.acquire("select ?, ?, ?", 3);
        q.bindLong(1, 5);
        q.bindString(2, "x");
        q.bindNull(3);
        Recorder r = new Recorder();
        q.bindTo(r);
        assertEquals(Arrays.asList("long 1 5", "string 2 x", "null 3"), r.binds);
        assertEquals("select ?, ?, ?", q.getSql());
        // release returns the query to the pool. The next acquire hands back the same object with
        // new SQL and a different argument count.
        q.release();
        database.SqlQuery again = database.SqlQuery.acquire("select ?", 1);
        assertSame(q, again);
        assertEquals("select ?", again.getSql());
        again.release();
    }

    /** A Room database with one table, opened in memory. */
    public static class ItemDb extends RoomDatabase {
        ItemDb() {
            // Built directly, without Room's builder. init wires in this configuration so that the
            // two factory methods below are called.
            init(new DatabaseConfiguration(CONTEXT, null, new FrameworkSQLiteOpenHelperFactory(),
                    new RoomDatabase.MigrationContainer(), null, true, RoomDatabase.JournalMode.TRUNCATE,
                    Runnable::run, false, null));
        }

        @Override
        protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration config) {
            return config.sqliteOpenHelperFactory.create(SupportSQLiteOpenHelper.Configuration.builder(config.context)
                    .callback(new SupportSQLiteOpenHelper.Callback(1) {
                        @Override public void onCreate(@NonNull SupportSQLiteDatabase db) {
                            // The single table is created in onCreate at schema version 1;
                            // onUpgrade never has work to do.
                            db.execSQL("create table item (name text)");
                        }
                        @Override public void onUpgrade(@NonNull SupportSQLiteDatabase db, int o, int n) { }
                    }).build());
        }

        @Override
        protected InvalidationTracker createInvalidationTracker() {
            // Tracks the item table, the only table this database has.
            return new InvalidationTracker(this, "item");
        }

        @Override
        public void clearAllTables() {
        }
    }

    @Test
    public void entityWriterInsertsThroughSharedStatement() {
        ItemDb db = new ItemDb();
        // The subclass supplies the insert SQL and binds the name to the one placeholder, index 1.
        EntityWriter<String> writer = new EntityWriter<String>(db) {
            @Override protected String createQuery() { return "insert into item (name) values (?)"; }
            @Override protected void bind(SupportSQLiteStatement statement, String name) { statement.bindString(1, name); }
        };
        writer.write("a");
        writer.write("b");
        try (Cursor c = db.query("select group_concat(name) from item", null)) {
            assertTrue(c.moveToFirst());
            // Both writes reached the table, and they come back as "a,b".
            assertEquals("a,b", c.getString(0));
        }
        SupportSQLiteStatement first = writer.acquire();
        SupportSQLiteStatement busy = writer.acquire();
        // While the first statement is held, a second acquire must return a different statement.
        assertNotSame(first, busy);
        writer.release(busy);
        writer.release(first);
        // Once both are released, acquire hands back the first statement again.
        assertSame(first, writer.acquire());
        db.close();
    }

    @Test
    public void customViewPagerIgnoresTouchesWhenPagingIsOff() {
        CustomViewPager pager = new CustomViewPager(CONTEXT, null);
        pager.setAdapter(new PagerAdapter() {
            @Override public int getCount() { return 2; }
            @Override public boolean isViewFromObject(@NonNull View view, @NonNull Object o) { return view == o; }
            @NonNull @Override public Object instantiateItem(@NonNull ViewGroup container, int position) {
                View page = new View(CONTEXT);
                container.addView(page);
                return page;
            }
        });
        // Laying the pager out at 100 x 100 gives it a size, so the down event at its centre,
        // 50,50, lands inside it.
        pager.layout(0, 0, 100, 100);
        long now = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 50, 50, 0);
        // With paging on, the pager accepts the down event.
        assertTrue(pager.onTouchEvent(down));
        pager.setPagingEnabled(false);
        // With paging off, the pager neither consumes nor intercepts the same event.
        assertFalse(pager.onTouchEvent(down));
        assertFalse(pager.onInterceptTouchEvent(down));
    }

    /** L10: the second finger down on the stamp area is the stamp; lifting submits it. */
    @Test
    public void stampFrameLayoutSubmitsTheSecondFingerTouch() {
        List<MotionEvent> submitted = new ArrayList<>();
        // The listener is a ContextWrapper because StampFrameLayout takes it as its context. Any
        // onError call fails the test.
        class Listener extends ContextWrapper implements NotificationListener {
            Listener() { super(CONTEXT); }
            @Override public void onStampSubmitted(String storeId, MotionEvent pendingEvent) { submitted.add(pendingEvent); }
            @Override public void onError(ErrorCode errorCode) { fail("reported " + errorCode); }
        }
        StampFrameLayout frame = new StampFrameLayout(new Listener(), null);
        // The stamp view is the frame's child, the area the gesture must land on.
        frame.addView(new TelsarelStampView(CONTEXT, null));
        MotionEvent.PointerProperties[] props = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        // Two pointers with ids 0 and 1, both at the default coordinates.
        props[1].id = 1;
        long t = SystemClock.uptimeMillis();
        frame.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        // The action carries pointer index 1 shifted into the index bits, so the event reads as
        // the second finger going down with two pointers.
        frame.dispatchTouchEvent(MotionEvent.obtain(t, t + 1, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        frame.dispatchTouchEvent(MotionEvent.obtain(t, t + 2, MotionEvent.ACTION_UP, 1, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        // The lift must produce exactly one submission.
        assertEquals(1, submitted.size());
        // The submitted event is the two-pointer one, not the lift.
        assertEquals(2, submitted.get(0).getPointerCount());
    }

    @Test
    public void measuringLayoutMeasuresChildrenThroughParentMeasurer() {
        var layout = new MeasuringLayout() {
            // Exposes the protected measureChildren so the test can call it.
            boolean measure() { return measureChildren(); }
        };
        ConstraintWidget child = new ConstraintWidget(10, 20);
        layout.add(child);
        layout.add(new Guideline());
        // With no parent that has a measurer, measuring reports false.
        assertFalse(layout.measure());
        ConstraintWidgetContainer parent = new ConstraintWidgetContainer();
        parent.setMeasurer(new BasicMeasure.Measurer() {
            // The measurer doubles the requested size and asserts that the Guideline is never
            // passed to it, so 10 x 20 becomes 20 x 40.
            @Override public void measure(ConstraintWidget widget, BasicMeasure.Measure m) {
                assertTrue(widget != null && !(widget instanceof Guideline));
                m.measuredWidth = m.horizontalDimension * 2;
                m.measuredHeight = m.verticalDimension * 2;
            }
            @Override public void didMeasures() { }
        });
        layout.setParent(parent);
        assertTrue(layout.measure());
        assertEquals(20, child.getWidth());
        assertEquals(40, child.getHeight());
        layout.updateConstraints(parent);
        // Updating against the parent marks the child as part of a virtual layout.
        assertTrue(child.isInVirtualLayout());
    }

    @Test
    public void measuringLayoutResolvesPaddingSides() {
        MeasuringLayout layout = new MeasuringLayout();
        layout.setPaddingLeft(3);
        layout.setPaddingRight(5);
        layout.setPaddingBottom(7);
        assertEquals(3, layout.getResolvedPaddingLeft());
        // Before direction is resolved, the plain left and right paddings are used.
        assertEquals(5, layout.getResolvedPaddingRight());
        layout.setPaddingStart(1);
        layout.setPaddingEnd(2);
        layout.resolvePaddingDirection(true);
        assertEquals(2, layout.getResolvedPaddingLeft());
        // After resolving with true, start 1 goes to the right and end 2 to the left, replacing 3
        // and 5.
        assertEquals(1, layout.getResolvedPaddingRight());
    }

    /** A 200 x 100 host that counts redraws. */
    private static final class Host implements ViewHost {
        /**
         * Counts postInvalidate calls, so a test can see that a progress change asked for a
         * redraw.
         */
        int invalidations;
        public Context getViewContext() { return CONTEXT; }
        public void postInvalidate() { invalidations++; }
        public boolean isInEditMode() { return false; }
        public int getWidth() { return 200; }
        public int getHeight() { return 100; }
    }

    /** Records each drawn arc as {left, top, right, bottom, start, sweep, useCenter}, and its colour. */
    private static final class Arcs extends Canvas {
        final List<float[]> arcs = new ArrayList<>();
        final List<Integer> colors = new ArrayList<>();
        @Override public void drawArc(@NonNull RectF o, float start, float sweep, boolean center, @NonNull Paint p) {
            // useCenter is stored as 1 or 0 so that the whole record fits in one float array.
            arcs.add(new float[]{o.left, o.top, o.right, o.bottom, start, sweep, center ? 1 : 0});
            colors.add(p.getColor());
        }
    }

    private static Arcs drawAt(app.ui.arc.ArcProgressBase view, float progress) {
        view.setProgress(progress);
        // Runs the main looper for one second, so any updates posted by setProgress finish before
        // drawing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Arcs canvas = new Arcs();
        view.draw(canvas);
        return canvas;
    }

    @Test
    public void sweepArcDrawsWedgeForProgressInEitherDirection() {
        Host host = new Host();
        SweepArcView view = new SweepArcView(host);
        // At 200 x 100 the expected wedge is the centred 100 x 100 square: left 50, top 0, right
        // 150, bottom 100.
        view.onSizeChanged(200, 100, 0, 0, 0, 0);
        List<float[]> arcs = drawAt(view, 25).arcs;
        assertEquals(25f, view.getProgress(), 0f);
        assertTrue(host.invalidations > 0);
        assertEquals(1, arcs.size());
        // Progress 25 is a quarter turn: it starts at -90 and sweeps 90 degrees with useCenter
        // set, which draws a wedge.
        assertArrayEquals(new float[]{50, 0, 150, 100, -90, 90, 1}, Arrays.copyOf(arcs.get(0), 7), 0.01f);
        view.setDirection(1);
        // With direction 1 the same progress sweeps -90, counter-clockwise.
        assertEquals(-90f, drawAt(view, 25).arcs.get(0)[5], 0.01f);
    }

    @Test
    public void gradientRingCentresChordOnRotation() {
        GradientRingView view = new GradientRingView(new Host());
        view.onSizeChanged(200, 100, 0, 0, 0, 0);
        float[] quarter = drawAt(view, 25).arcs.get(0);
        // The expected values fit a chord cut at 25% of the diameter. The cosine of half the sweep
        // is 1 - 2 x 0.25 = 0.5, so half is 60 degrees and the sweep is 120, spanning -150 to -30
        // around -90.
        assertEquals(-150f, quarter[4], 0.01f);
        assertEquals(120f, quarter[5], 0.01f);
        view.setRotation(0);
        float[] half = drawAt(view, 50).arcs.get(0);
        assertEquals(-90f, half[4], 0.01f);
        // At 50 the chord is the diameter, so the sweep is 180. With rotation 0 it spans -90 to
        // 90, centred on 0.
        assertEquals(180f, half[5], 0.01f);
    }

    @Test
    public void strokeArcDrawsTrackAndProgressAndTakesSchemeColour() {
        StrokeArcView view = new StrokeArcView(new Host());
        view.onSizeChanged(200, 200, 0, 0, 0, 0);
        Arcs empty = drawAt(view, 0);
        assertEquals(1, empty.arcs.size());
        // With a 200 x 200 size the track bounds are inset by 8 on every side, giving 8 to 192.
        assertArrayEquals(new float[]{8, 8, 192, 192}, Arrays.copyOf(empty.arcs.get(0), 4), 0.01f);
        // At progress 0 only the track is drawn, in black.
        assertEquals(Color.BLACK, (int) empty.colors.get(0));
        view.setColorScheme(new ColorScheme(new float[]{0, 50}, new int[]{Color.RED, Color.GREEN}));
        Arcs arcs = drawAt(view, 75);
        assertEquals(2, arcs.arcs.size());
        // With stops at 0 and 50, progress 75 lies past the 50 stop, and the first drawn arc takes
        // that stop's green.
        assertEquals(Color.GREEN, (int) arcs.colors.get(0));
        // The second arc sweeps 75% of 360, which is 270 degrees.
        assertEquals(270f, arcs.arcs.get(1)[5], 0.01f);
    }
}
