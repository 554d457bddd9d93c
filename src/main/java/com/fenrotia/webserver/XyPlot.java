/*
 * Holds the settings of an XY plot bound to one control of a window page by graphId. Axis arrays
 * have three slots, indexed as in AXIS_NAMES (X, Y, Y2), and series colours and styles have eight.
 * The constructor allocates the arrays, fills them through resetDefaults, then sizes the plot from
 * the control when the window has a session.
 */
package com.fenrotia.webserver;

import android.graphics.Color;
import android.graphics.Point;

import java.io.File;
import java.util.Vector;

final class XyPlot
{
    /**
     * Multiplying a natural logarithm by this gives the base-10 logarithm.
     */
    private static final double LOG10_INV = 1 / Math.log(10);

    public static int[] COLORS = {
        Color.RED, Color.BLUE, Color.GREEN, Color.BLACK,
        Color.MAGENTA, 0xe55b0a, Color.GRAY, 0x7cfc00, Color.YELLOW
    };
    static String[] AXIS_NAMES = {"X-axis", "Y-axis", "Y2-axis"};

    double offsetX, offsetY;
    /**
     * Set to 0.7 in the constructor; resetDefaults leaves it alone.
     */
    double scaleFactor;
    double plotWidth;
    double plotHeight;

    GraphItem bounds;
    byte xAxisMode, yAxisMode;
    String[] axisTitles;
    Formatter[] axes;
    int[] axisRangeMode;
    String[] axisLabels;
    int[] axisOffset;
    double[] axisLowerBound;
    double[] axisUpperBound;
    int[] axisScale;

    int displayMode;
    int precision;
    Point origin;
    Point plotSize;
    byte flagsX, flagsY;
    double rangeStart, rangeEnd;

    int[] seriesColors;
    byte[] seriesWidths;

    String label1, label2;
    Vector markers, curves, series;
    String numberFormat;
    Placeholder plotArea;
    CtrlWin window;
    int curveIndex;
    int backgroundColor;
    int graphId;
    String title;
    boolean dirty;
    int selectedIndex;
    File inputFile, outputFile;

    /**
     * If graphId names no control, or the window has no session, bounds stays null and the plot
     * sizes stay 0.
     */
    public XyPlot(CtrlWin window, int graphId)
    {
        selectedIndex = -1;
        scaleFactor = 0.7;
        this.window = window;
        this.graphId = graphId;
        axisTitles = new String[3];
        axes = new Formatter[3];
        axisLabels = new String[3];
        title = null;
        markers = curves = series = null;
        seriesColors = new int[8];
        seriesWidths = new byte[8];
        axisRangeMode = new int[3];
        axisOffset = new int[3];
        axisLowerBound = new double[3];
        axisUpperBound = new double[3];
        axisScale = new int[3];
        bounds = null;
        plotArea = null;
        displayMode = 0;
        inputFile = outputFile = null;
        dirty = false;
        label1 = label2 = null;
        offsetX = offsetY = 0;
        // Must follow the array allocations above, since resetDefaults writes into those arrays.
        resetDefaults();
        int i = window.page.indexOfControl(this.graphId);
        if(i == -1)
            ServerConfig.logError("MyGraph : wrong id");
        else {
            if(this.window.session != null)
            {
                ControlItem ctrl = (ControlItem) window.page.controls.elementAt(i);
                // Example: a control 100 wide and 80 high gives a plot of 150 by 110, which also
                // sets bounds.
                plotWidth = ctrl.width * 6 / 4;
                plotHeight = ctrl.height * 11 / 8;
                bounds = new GraphItem(0, 0, (int)plotWidth, (int)plotHeight);
                return;
            } else
            {
                return;
            }
        }
    }

    /**
     * Replaces curves, markers and series with new empty vectors, so any earlier content is
     * dropped.
     */
    private void resetDefaults()
    {
        origin = null;
        plotSize = null;
        curves = new Vector(12, 10);
        rangeEnd = rangeStart = -1.0D;
        flagsY = flagsX = 0;
        markers = new Vector(12, 10);
        label2 = "None";
        label1 = "None";
        yAxisMode = xAxisMode = 1;
        series = new Vector(12, 10);
        title = "XY-plotter";
        axisRangeMode[0] = axisRangeMode[1] = axisRangeMode[2] = -1;
        axisOffset[0] = axisOffset[1] = axisOffset[2] = 0;
        axisLowerBound[0] = axisLowerBound[1] = axisLowerBound[2] = 0.0D;
        axisUpperBound[0] = axisUpperBound[1] = axisUpperBound[2] = 1.0D;
        axisScale[0] = axisScale[1] = axisScale[2] = 1;
        precision = 2;
        numberFormat = "%.4e";
        for(int i = 0; i < 3; i++)
        {
            // Each axis gets its own Formatter with "%.4e" and precision 2, plus its default name.
            axes[i] = new Formatter(numberFormat);
            axes[i].precision = precision;
            axisLabels[i] = AXIS_NAMES[i];
        }

        curveIndex = -1;
        backgroundColor = 0xe8e8e8;
        displayMode = 0;
        // Slots 0 to 2 get style 15 and slot 3 gets style 16, all blue; slots 4 to 6 get 11 and
        // slot 7 gets 12, all black.
        for(int i = 0; i < 8; i++)
        {
            byte style;
            if(i <= 2)
            {
                style = 15;
                seriesColors[i] = Color.BLUE;
            } else
            if(i == 3)
            {
                style = 16;
                seriesColors[i] = Color.BLUE;
            } else
            if(i < 7)
            {
                style = 11;
                seriesColors[i] = Color.BLACK;
            } else
            {
                style = 12;
                seriesColors[i] = Color.BLACK;
            }
            seriesWidths[i] = style;
        }

    }
}
