package com.alleto.shared.world;

import java.util.Random;

/**
 * Bruit OpenSimplex 2D déterministe : mêmes valeurs pour la même graine,
 * continu, dans [-1, 1].
 *
 * <p>Le plan est découpé en triangles équilatéraux (grille inclinée) ; chaque
 * sommet porte un gradient choisi par la graine, et sa contribution décroît
 * en (r² - d²)^4 jusqu'à zéro à la hauteur du triangle.
 */
public final class OpenSimplexNoise {

    private static final double SKEW = (Math.sqrt(3.0) - 1.0) / 2.0;
    private static final double UNSKEW = (3.0 - Math.sqrt(3.0)) / 6.0;
    private static final double RADIUS_SQ = 0.5;
    /** Brings the largest possible sum of the three contributions to 1. */
    private static final double NORMALIZE = 99.2;
    private static final int GRADIENT_COUNT = 24;
    private static final double[] GRAD_X = new double[GRADIENT_COUNT];
    private static final double[] GRAD_Y = new double[GRADIENT_COUNT];

    static {
        for (int i = 0; i < GRADIENT_COUNT; i++) {
            double angle = (i + 0.5) * 2.0 * Math.PI / GRADIENT_COUNT;
            GRAD_X[i] = Math.cos(angle);
            GRAD_Y[i] = Math.sin(angle);
        }
    }

    private final int[] perm = new int[512];

    public OpenSimplexNoise(long seed) {
        int[] base = new int[256];
        for (int i = 0; i < base.length; i++) {
            base[i] = i;
        }
        Random random = new Random(seed);
        for (int i = base.length - 1; i > 0; i--) {
            int j = random.nextInt(i + 1);
            int tmp = base[i];
            base[i] = base[j];
            base[j] = tmp;
        }
        for (int i = 0; i < perm.length; i++) {
            perm[i] = base[i & 255];
        }
    }

    public double noise2(double x, double y) {
        double s = (x + y) * SKEW;
        int i = (int) Math.floor(x + s);
        int j = (int) Math.floor(y + s);
        double t = (i + j) * UNSKEW;
        double x0 = x - (i - t);
        double y0 = y - (j - t);
        int i1 = x0 > y0 ? 1 : 0;
        int j1 = 1 - i1;
        double value = corner(i, j, x0, y0)
            + corner(i + i1, j + j1, x0 - i1 + UNSKEW, y0 - j1 + UNSKEW)
            + corner(i + 1, j + 1, x0 - 1.0 + 2.0 * UNSKEW, y0 - 1.0 + 2.0 * UNSKEW);
        return value * NORMALIZE;
    }

    private double corner(int i, int j, double dx, double dy) {
        double a = RADIUS_SQ - dx * dx - dy * dy;
        if (a <= 0) {
            return 0;
        }
        int g = perm[perm[i & 255] + (j & 255)] % GRADIENT_COUNT;
        a *= a;
        return a * a * (GRAD_X[g] * dx + GRAD_Y[g] * dy);
    }
}
