/*
 * Stand-in for the native libraries of Core/Algo, which do not exist here: the shadows beside this
 * file do the natives' work in Java, so the dependencies are always usable. Its photo finder is a
 * plain detector: on a reduced grid of the shot, the samples that differ from the page (the median
 * colour of the border) form connected regions; each region that is not tiny gives the quad of its
 * extreme corners.
 */
package com.dordanor.stubs;

import android.graphics.Bitmap;

import com.dordanor.Core.Algo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

@Implements(Algo.class)
public class ShadowAlgo {
    private static final int GRID = 200;
    private static final int THRESHOLD = 60;
    private static final double MIN_AREA = 0.01;

    @Implementation
    public static boolean loadDependenciesIfNeeded() {
        return true;
    }

    @Implementation
    public static int[] findPhotos(Bitmap thumb, double[] outColorDeviation) {
        int w = thumb.getWidth(), h = thumb.getHeight();
        int s = Math.max(1, Math.max(w, h) / GRID);
        int gw = w / s, gh = h / s;
        int[] px = new int[w * h];
        thumb.getPixels(px, 0, w, 0, 0, w, h);
        int[] grid = new int[gw * gh];
        for (int y = 0; y < gh; y++)
            for (int x = 0; x < gw; x++)
                grid[y * gw + x] = px[(y * s + s / 2) * w + x * s + s / 2];

        // The page's colour: the median of the border samples, channel by channel.
        int[] page = new int[3];
        for (int k = 0; k < 3; k++) {
            List<Integer> border = new ArrayList<>();
            for (int i = 0; i < grid.length; i++) {
                int x = i % gw, y = i / gw;
                if (x == 0 || y == 0 || x == gw - 1 || y == gh - 1) border.add((grid[i] >> (16 - 8 * k)) & 0xFF);
            }
            Collections.sort(border);
            page[k] = border.get(border.size() / 2);
        }
        double grey = (page[0] + page[1] + page[2]) / 3.0;
        for (int k = 0; k < 3; k++) outColorDeviation[k] = (page[k] - grey) / 255.0;
        outColorDeviation[3] = 0;

        boolean[] differs = new boolean[grid.length];
        for (int i = 0; i < grid.length; i++) {
            int d = 0;
            for (int k = 0; k < 3; k++) d += Math.abs(((grid[i] >> (16 - 8 * k)) & 0xFF) - page[k]);
            differs[i] = d > THRESHOLD;
        }

        List<int[]> quads = new ArrayList<>();
        boolean[] seen = new boolean[grid.length];
        ArrayDeque<Integer> queue = new ArrayDeque<>();
        for (int start = 0; start < grid.length; start++) {
            if (!differs[start] || seen[start]) continue;
            // corners: top-left (min x+y), top-right (max x-y), bottom-right (max x+y), bottom-left (max y-x)
            int[] best = new int[8];
            int[] score = { Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE };
            int count = 0;
            seen[start] = true;
            queue.add(start);
            while (!queue.isEmpty()) {
                int i = queue.poll(), x = i % gw, y = i / gw;
                count++;
                int[] values = { x + y, x - y, x + y, y - x };
                for (int c = 0; c < 4; c++) {
                    if (c == 0 ? values[c] < score[c] : values[c] > score[c]) {
                        score[c] = values[c];
                        best[2 * c] = (c == 1 || c == 2) ? (x + 1) * s - 1 : x * s;
                        best[2 * c + 1] = (c >= 2) ? (y + 1) * s - 1 : y * s;
                    }
                }
                int[] next = { x > 0 ? i - 1 : -1, x < gw - 1 ? i + 1 : -1, y > 0 ? i - gw : -1, y < gh - 1 ? i + gw : -1 };
                for (int n : next) {
                    if (n >= 0 && differs[n] && !seen[n]) {
                        seen[n] = true;
                        queue.add(n);
                    }
                }
            }
            if (count >= MIN_AREA * grid.length) quads.add(best);
        }

        Collections.sort(quads, new Comparator<int[]>() {
            @Override
            public int compare(int[] a, int[] b) {
                return a[1] != b[1] ? Integer.compare(a[1], b[1]) : Integer.compare(a[0], b[0]);
            }
        });
        int[] result = new int[quads.size() * 8];
        for (int q = 0; q < quads.size(); q++) System.arraycopy(quads.get(q), 0, result, q * 8, 8);
        return result;
    }
}
