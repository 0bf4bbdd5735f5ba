// Stand-in for the org.achartengine chart library (not served by Maven Central): only the members this app calls.
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

/**
 * The view returned by ChartFactory.getBarChartView. Each point is an upright bar centred at its
 * x, one x unit wide minus the bar spacing; several series share that width side by side.
 */
class BarChartView extends View {
    private static final int BACKGROUND_COLOR = Color.BLACK;
    private static final int LABEL_GAP = 4;

    private final XYMultipleSeriesDataset dataset;
    private final XYMultipleSeriesRenderer renderer;
    private final Paint paint = new Paint();

    private float left, top, right, bottom;
    private double xMin, xMax, yMin, yMax;

    /**
     * Built as a plain View: unlike the library's GraphicalView, which ChartFactory returns there,
     * it has no repaint or zoom methods and leaves touches to the default View handling.
     */
    BarChartView(Context context, XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer) {
        super(context);
        this.dataset = dataset;
        this.renderer = renderer;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        XYMultipleSeriesRenderer r = renderer;
        int[] m = r.getMargins();
        int legendHeight = !r.isShowLegend() ? 0
                : (r.getLegendHeight() > 0 ? r.getLegendHeight() : (int) (r.getLegendTextSize() * 2));
        left = m[1];
        top = m[0];
        right = getWidth() - m[3];
        bottom = getHeight() - m[2] - legendHeight;
        if (right <= left || bottom <= top) {
            return;
        }
        paint.reset();
        paint.setAntiAlias(r.isAntialiasing());
        if (r.isApplyBackgroundColor()) {
            // The fill is always black here, since this stub's renderer has no background colour
            // setting; the library paints the renderer's background colour, which
            // setBackgroundColor changes.
            canvas.drawColor(BACKGROUND_COLOR);
        }
        computeRanges();

        // Numeric Y labels, each with a horizontal grid line when asked.
        paint.setTextSize(r.getLabelsTextSize());
        paint.setTextAlign(r.getYLabelsAlign());
        float yLabelX = r.getYLabelsAlign() == Paint.Align.RIGHT ? left - LABEL_GAP
                : r.getYLabelsAlign() == Paint.Align.LEFT ? left + LABEL_GAP : left;
        for (double v : ticks(yMin, yMax, r.getYLabels())) {
            float y = py(v);
            if (r.isShowGridX()) {
                paint.setColor(r.getGridColor());
                canvas.drawLine(left, y, right, y, paint);
            }
            paint.setColor(r.getLabelsColor());
            canvas.drawText(format(v), yLabelX, y + r.getLabelsTextSize() / 3, paint);
        }

        // X labels: numeric ones (none when setXLabels(0)) and the text labels.
        float xLabelY = bottom + r.getLabelsTextSize() + LABEL_GAP;
        paint.setTextAlign(r.getXLabelsAlign());
        paint.setColor(r.getLabelsColor());
        for (double v : ticks(xMin, xMax, r.getXLabels())) {
            canvas.drawText(format(v), px(v), xLabelY, paint);
        }
        for (Map.Entry<Double, String> label : r.getXTextLabels().entrySet()) {
            double x = label.getKey();
            if (x < xMin || x > xMax || label.getValue() == null) {
                continue;
            }
            if (r.isShowCustomTextGrid()) {
                paint.setColor(r.getGridColor());
                canvas.drawLine(px(x), top, px(x), bottom, paint);
            }
            paint.setColor(r.getLabelsColor());
            canvas.drawText(label.getValue(), px(x), xLabelY, paint);
        }

        // Bars, clipped to the plot area.
        int count = dataset.getSeriesCount();
        float barWidth = (float) ((px(1) - px(0)) / (1 + r.getBarSpacing()));
        double base = yMin > 0 ? yMin : (yMax < 0 ? yMax : 0);
        paint.setStyle(Paint.Style.FILL);
        canvas.save();
        canvas.clipRect(left, top, right, bottom);
        for (int s = 0; s < count; s++) {
            XYSeries series = dataset.getSeriesAt(s);
            paint.setColor(seriesColor(s));
            float w = barWidth / count;
            for (int i = 0; i < series.getItemCount(); i++) {
                float x0 = px(series.getX(i)) - barWidth / 2 + s * w;
                float y0 = py(series.getY(i));
                float y1 = py(base);
                canvas.drawRect(x0, Math.min(y0, y1), x0 + w, Math.max(y0, y1), paint);
            }
        }
        canvas.restore();

        // Axes.
        paint.setColor(r.getAxesColor());
        canvas.drawLine(left, bottom, right, bottom, paint);
        canvas.drawLine(left, top, left, bottom, paint);

        // Titles.
        paint.setColor(r.getLabelsColor());
        paint.setTextAlign(Paint.Align.CENTER);
        if (r.getChartTitle() != null) {
            paint.setTextSize(r.getChartTitleTextSize());
            canvas.drawText(r.getChartTitle(), (left + right) / 2, top / 2 + r.getChartTitleTextSize() / 3, paint);
        }
        paint.setTextSize(r.getAxisTitleTextSize());
        if (r.getXTitle() != null) {
            float y = Math.min(getHeight() - legendHeight - LABEL_GAP, xLabelY + LABEL_GAP + r.getAxisTitleTextSize());
            canvas.drawText(r.getXTitle(), (left + right) / 2, y, paint);
        }
        if (r.getYTitle() != null) {
            float x = r.getAxisTitleTextSize() + LABEL_GAP;
            float y = (top + bottom) / 2;
            canvas.save();
            canvas.rotate(-90, x, y);
            canvas.drawText(r.getYTitle(), x, y, paint);
            canvas.restore();
        }

        // Legend: a colour square and the title of each series, below the bottom margin.
        if (r.isShowLegend()) {
            float size = r.getLegendTextSize();
            float x = left;
            float y = getHeight() - legendHeight / 2f;
            paint.setTextSize(size);
            paint.setTextAlign(Paint.Align.LEFT);
            for (int s = 0; s < count; s++) {
                String title = dataset.getSeriesAt(s).getTitle();
                paint.setColor(seriesColor(s));
                canvas.drawRect(x, y - size / 2, x + size, y + size / 2, paint);
                x += size + LABEL_GAP;
                if (title != null) {
                    paint.setColor(r.getLabelsColor());
                    canvas.drawText(title, x, y + size / 3, paint);
                    x += paint.measureText(title);
                }
                x += 3 * size;
            }
        }
    }

    /** Ranges as set on the renderer; an unset end is taken from the data. */
    private void computeRanges() {
        double dxMin = Double.MAX_VALUE, dxMax = -Double.MAX_VALUE, dyMax = 0, dyMin = 0;
        for (int s = 0; s < dataset.getSeriesCount(); s++) {
            XYSeries series = dataset.getSeriesAt(s);
            for (int i = 0; i < series.getItemCount(); i++) {
                dxMin = Math.min(dxMin, series.getX(i));
                dxMax = Math.max(dxMax, series.getX(i));
                dyMin = Math.min(dyMin, series.getY(i));
                dyMax = Math.max(dyMax, series.getY(i));
            }
        }
        if (dxMin > dxMax) {
            dxMin = 0.5;
            dxMax = 0.5;
        }
        xMin = Double.isNaN(renderer.getXAxisMin()) ? dxMin - 0.5 : renderer.getXAxisMin();
        xMax = Double.isNaN(renderer.getXAxisMax()) ? dxMax + 0.5 : renderer.getXAxisMax();
        yMin = Double.isNaN(renderer.getYAxisMin()) ? dyMin : renderer.getYAxisMin();
        yMax = Double.isNaN(renderer.getYAxisMax()) ? dyMax : renderer.getYAxisMax();
        if (xMax <= xMin) {
            xMax = xMin + 1;
        }
        if (yMax <= yMin) {
            yMax = yMin + 1;
        }
    }

    private float px(double x) {
        return (float) (left + (x - xMin) / (xMax - xMin) * (right - left));
    }

    private float py(double y) {
        return (float) (bottom - (y - yMin) / (yMax - yMin) * (bottom - top));
    }

    private int seriesColor(int s) {
        int n = renderer.getSeriesRendererCount();
        // With fewer series renderers than series, later series reuse the last renderer's colour,
        // and with none every bar is blue; the library's ChartFactory instead throws
        // IllegalArgumentException when the two counts differ.
        return n == 0 ? Color.BLUE : renderer.getSeriesRendererAt(Math.min(s, n - 1)).getColor();
    }

    /** About count round values (steps of 1, 2 or 5 times a power of ten) from min to max. */
    private static List<Double> ticks(double min, double max, int count) {
        List<Double> result = new ArrayList<Double>();
        if (count <= 0) {
            return result;
        }
        double raw = (max - min) / count;
        double magnitude = Math.pow(10, Math.floor(Math.log10(raw)));
        double f = raw / magnitude;
        double step = (f <= 1 ? 1 : f <= 2 ? 2 : f <= 5 ? 5 : 10) * magnitude;
        double start = Math.ceil(min / step) * step;
        for (int i = 0; start + i * step <= max + step * 1e-6; i++) {
            result.add(start + i * step);
        }
        return result;
    }

    private static String format(double v) {
        if (Math.abs(v - Math.rint(v)) < 1e-6) {
            return String.valueOf(Math.round(v));
        }
        return String.valueOf(Math.round(v * 1000) / 1000.0);
    }
}
