/*
 * Swaps or restyles the renderer of a JFreeChart XY plot once JasperReports hands over a built
 * chart. AbstractJRChartCustomizer adapts Jasper's two-argument callback to the single-argument
 * customize and ignores the JRChart. Bold thickens the lines of the renderer already in place,
 * while Area, Area2, Bar and Step each install a new renderer that keeps only the old one's base
 * tooltip generator and URL generator. All of them reach the plot through getXYPlot, so they
 * expect an XY chart.
 */
package ru.seltevo.common.reports;

import java.awt.BasicStroke;

import net.sf.jasperreports.engine.JRChart;
import net.sf.jasperreports.engine.JRChartCustomizer;

import org.jfree.chart.JFreeChart;
import org.jfree.chart.renderer.xy.XYAreaRenderer;
import org.jfree.chart.renderer.xy.XYAreaRenderer2;
import org.jfree.chart.renderer.xy.XYBarRenderer;
import org.jfree.chart.renderer.xy.XYItemRenderer;
import org.jfree.chart.renderer.xy.XYStepRenderer;

/**
 * ChartCustomizaer совмещающий XYRenderer
 */
public abstract class ChartCustomizer {

    /**
     * Установка типа отображения графика
     */
    public abstract void customize(JFreeChart jfreechart);

//-------------------------------------------------------------------------------------------------------------------------------------------------------
//      AbstractJRChartCustomizer
//-------------------------------------------------------------------------------------------------------------------------------------------------------
    /**
     * Базовый класс реализации JRChartCustomizer
     */
    private static abstract class AbstractJRChartCustomizer extends ChartCustomizer implements JRChartCustomizer {

        @Override
        public void customize(JFreeChart jfreechart, JRChart jrchart) {
            // Only the JFreeChart built by Jasper is changed; the JRChart is not used.
            customize(jfreechart);
        }

    }

//-------------------------------------------------------------------------------------------------------------------------------------------------------
//      Bold
//-------------------------------------------------------------------------------------------------------------------------------------------------------

    /**
     * Предварительная толщина линий 2px
     */
    public static class Bold extends AbstractJRChartCustomizer {

        /**
         * Strokes go on whatever renderer is in place at call time, so a later swap by Area,
         * Area2, Bar or Step drops them.
         */
        @Override
        public void customize(JFreeChart jfreechart) {
            XYItemRenderer renderer = jfreechart.getXYPlot().getRenderer();
            // One stroke per series index from 0 to the series count minus 1; with 3 series,
            // indices 0, 1 and 2 each get a new stroke 2.0 wide.
            int size = jfreechart.getXYPlot().getSeriesCount();
            for (int i = 0; i < size; i++) {
                renderer.setSeriesStroke(i, new BasicStroke(2.0F));
            }
        }

    }

//-------------------------------------------------------------------------------------------------------------------------------------------------------
//      Area
//-------------------------------------------------------------------------------------------------------------------------------------------------------

    /**
     * Площадной график - нескладывающийся
     */
    public static class Area extends AbstractJRChartCustomizer {

        @Override
        public void customize(JFreeChart jfreechart) {
            // AREA is the XYAreaRenderer type constant for a plain area; the tooltip and URL
            // generators are copied over from the renderer Jasper set up.
            XYAreaRenderer renderer = new XYAreaRenderer(XYAreaRenderer.AREA);
            renderer.setBaseToolTipGenerator(jfreechart.getXYPlot().getRenderer().getBaseToolTipGenerator());
            renderer.setURLGenerator(jfreechart.getXYPlot().getRenderer().getURLGenerator());
            // Other settings of the old renderer, such as series paints or strokes, are lost,
            // since only the two generators are copied.
            jfreechart.getXYPlot().setRenderer(renderer);
        }

    }

//-------------------------------------------------------------------------------------------------------------------------------------------------------
//      Area2
//-------------------------------------------------------------------------------------------------------------------------------------------------------

    /**
     * Площадной график (XYAreaRenderer2)
     */
    public static class Area2 extends AbstractJRChartCustomizer {

        @Override
        public void customize(JFreeChart jfreechart) {
            // Built with the no-argument constructor, unlike Area, which passes the AREA type.
            XYAreaRenderer2 renderer = new XYAreaRenderer2();
            // Read from the renderer Jasper installed, before setRenderer replaces it; reading
            // after the swap would return the new renderer's generators instead.
            renderer.setBaseToolTipGenerator(jfreechart.getXYPlot().getRenderer().getBaseToolTipGenerator());
            renderer.setURLGenerator(jfreechart.getXYPlot().getRenderer().getURLGenerator());
            jfreechart.getXYPlot().setRenderer(renderer);
        }

    }

//-------------------------------------------------------------------------------------------------------------------------------------------------------
//      Bar
//-------------------------------------------------------------------------------------------------------------------------------------------------------

    /**
     * Столбчатый график
     */
    public static class Bar extends AbstractJRChartCustomizer {

        @Override
        public void customize(JFreeChart jfreechart) {
            // Default bar renderer; it takes over the tooltip and URL generators the same way as
            // the area variants.
            XYBarRenderer renderer = new XYBarRenderer();
            renderer.setBaseToolTipGenerator(jfreechart.getXYPlot().getRenderer().getBaseToolTipGenerator());
            renderer.setURLGenerator(jfreechart.getXYPlot().getRenderer().getURLGenerator());
            jfreechart.getXYPlot().setRenderer(renderer);
        }

    }

//-------------------------------------------------------------------------------------------------------------------------------------------------------
//      Step
//-------------------------------------------------------------------------------------------------------------------------------------------------------

    /**
     * Площадной график - Ступенчатый - прямоугольная ступенчатая диаграма
     */
    public static class Step extends AbstractJRChartCustomizer {

        @Override
        public void customize(JFreeChart jfreechart) {
            // Default step renderer; as in the other swaps, nothing else of the old renderer
            // survives.
            XYStepRenderer renderer = new XYStepRenderer();
            renderer.setBaseToolTipGenerator(jfreechart.getXYPlot().getRenderer().getBaseToolTipGenerator());
            renderer.setURLGenerator(jfreechart.getXYPlot().getRenderer().getURLGenerator());
            // Replaces the renderer at index 0 of the plot; renderers at other indices are left
            // alone.
            jfreechart.getXYPlot().setRenderer(renderer);
        }

    }

}
