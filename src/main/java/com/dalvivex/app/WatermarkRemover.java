/*
 * Replaces the pixels of a user-painted mask with synthesized content and returns the result as a
 * new bitmap. fill checks its inputs and catches any failure, which it passes to CrashGuard.note
 * before returning src. fillInner reads every pixel into one row-major int array and finds the
 * mask's bounding box. It then builds a patch the size of that box and changes it in place, in a
 * fixed order. pickBest chooses a neighbouring patch or a flat colour, applyGradient pulls that
 * patch towards the colours from cornerColors, and addTexture adds clipped detail. Only masked
 * pixels are then written back.
 */
package com.dalvivex.app;

import android.graphics.Bitmap;

/**
 * Fills the area of a user-painted mask by copying the best-matching patch from a region
 * next to the mask, pulling it towards a bilinear gradient of the colours at the corners
 * of the mask's bounding box, adding mild texture from a neighbouring region and
 * feathering the pixels on the mask edge.
 */
public final class WatermarkRemover {

    private WatermarkRemover() {}

    /**
     * @param src  source bitmap (will not be modified)
     * @param mask byte[w*h]: 0 = keep, non-zero = remove (painted by user)
     * @return a new ARGB_8888 bitmap with the masked pixels replaced; or src if inputs are invalid,
     *         nothing is masked or filling fails.
     */
    public static Bitmap fill(Bitmap src, byte[] mask) {
        // Returns the same src object, not a copy.
        if (src == null || mask == null) return src;
        // Catching Throwable also covers errors such as OutOfMemoryError, which the w*h arrays and
        // the output bitmap can raise on large images.
        try { return fillInner(src, mask); } catch (Throwable t) {
            CrashGuard.note("WatermarkRemover.fill", t);
            return src;
        }
    }

    private static Bitmap fillInner(Bitmap src, byte[] mask) {
        final int w = src.getWidth(), h = src.getHeight();
        // Every later step indexes the mask as y*w+x, so it must hold exactly one byte per pixel
        // in row-major order.
        if (mask.length != w * h) return src;

        int[] px = new int[w * h];
        // This single array is both the source that later steps sample and the canvas the paste
        // loop writes into.
        src.getPixels(px, 0, w, 0, 0, w, h);

        // Bounding box of masked area.
        int minX = w, maxX = -1, minY = h, maxY = -1;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                if (mask[y * w + x] != 0) {
                    if (x < minX) minX = x;
                    if (x > maxX) maxX = x;
                    if (y < minY) minY = y;
                    if (y > maxY) maxY = y;
                }
            }
        }
        // maxX is still -1 only if no mask byte is non-zero.
        if (maxX < 0) return src;   // nothing to do
        minX = Math.max(0, minX); minY = Math.max(0, minY);
        maxX = Math.min(w - 1, maxX); maxY = Math.min(h - 1, maxY);
        // The box may contain unmasked pixels too; a mask spanning x=10..29 gives patchW=20
        // however sparse it is.
        int patchW = maxX - minX + 1;
        int patchH = maxY - minY + 1;

        // 1) Patch matching — try candidate source patches around the box and pick the one whose
        //    pixels best match the unmasked pixels inside the box.
        int[][] best = pickBest(px, w, h, mask, minX, minY, patchW, patchH);
        if (best == null) return src;

        // 2) Pull the patch towards a bilinear gradient of the colours just outside the box corners.
        int[] grad = cornerColors(px, w, h, minX, minY, maxX, maxY);
        // grad is null when any corner sample box falls entirely off the image, for example a mask
        // touching column 0. In that case the gradient step is skipped.
        if (grad != null) applyGradient(px, w, best, patchW, patchH, minX, minY, grad);

        // 3) Add texture sampled from a neighbouring region (mild, prevents flat look).
        addTexture(px, w, h, best, patchW, patchH, minX, minY);

        // 4) Paste patch into px and feather the boundary ring for a natural seam.
        for (int py = 0; py < patchH; py++) {
            int y = minY + py;
            if (y < 0 || y >= h) continue;
            for (int px_ = 0; px_ < patchW; px_++) {
                int x = minX + px_;
                if (x < 0 || x >= w) continue;
                int ix = y * w + x;
                // Unmasked pixels inside the box keep their original colour, so the patch appears
                // only within the painted shape.
                if (mask[ix] == 0) continue;     // only paint masked pixels
                int srcC = best[py][px_];
                // Light feather: blend patch with existing pixel near mask edges
                boolean onEdge = edgeOfMask(mask, w, h, x, y);
                if (onEdge) {
                    // Mask-border pixels get 75% patch and 25% of their own original colour; with
                    // an original red of 200 and a patch red of 100, the result is 125.
                    px[ix] = blend(px[ix], srcC, 0.75f);
                } else {
                    px[ix] = srcC;
                }
            }
        }

        // The bitmap is always a fresh ARGB_8888 one, whatever src's config is, and src is not
        // written to.
        Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        out.setPixels(px, 0, w, 0, 0, w, h);
        return out;
    }

    /**
     * Scores each listed position whose whole patch lies inside the image and keeps the lowest
     * cost. Because the comparison is strict, a tie keeps the earlier candidate.
     */
    private static int[][] pickBest(int[] px, int w, int h, byte[] mask,
                                     int minX, int minY, int patchW, int patchH) {
        double bestScore = Double.MAX_VALUE;
        int[][] best = null;
        // Candidate source positions beside and diagonal to the mask's bounding box.
        int step = Math.max(4, Math.min(patchW, patchH) / 6);
        int[][] candidates = new int[][]{
                { minX - patchW - step, minY },
                { minX + patchW + step, minY },
                { minX, minY - patchH - step },
                { minX, minY + patchH + step },
                { minX - patchW - step, minY - patchH - step },
                { minX + patchW + step, minY - patchH - step },
                { minX - patchW - step, minY + patchH + step },
                { minX + patchW + step, minY + patchH + step },
                { minX, minY - patchH - step },
                { minX - patchW - step, minY },
        };
        for (int[] c : candidates) {
            int sx = c[0], sy = c[1];
            // For example, a box at minX=10 with patchW=20 cannot use a left-hand candidate, since
            // its sx would be negative.
            if (sx < 0 || sy < 0 || sx + patchW > w || sy + patchH > h) continue;
            int[][] cand = crop(px, w, sx, sy, patchW, patchH);
            double cost = matchCost(px, w, mask, cand, minX, minY, patchW, patchH);
            if (cost < bestScore) { bestScore = cost; best = cand; }
        }
        // If no candidate fits, usually because the box is large relative to the image, a flat
        // average colour is used.
        if (best == null) {
            best = fillAverage(px, w, h, minX, minY, patchW, patchH);
        }
        return best;
    }

    /**
     * The caller has already checked that the rectangle lies inside the image, so no bounds are
     * clamped here.
     */
    private static int[][] crop(int[] src, int w, int sx, int sy, int pw, int ph) {
        int[][] out = new int[ph][pw];
        for (int y = 0; y < ph; y++) {
            int row = (sy + y) * w + sx;
            for (int x = 0; x < pw; x++) out[y][x] = src[row + x];
        }
        return out;
    }

    // Mean squared RGB distance between the candidate patch and the unmasked pixels inside the box.
    private static double matchCost(int[] src, int w, byte[] mask, int[][] cand,
                                     int minX, int minY, int pw, int ph) {
        double sum = 0; int n = 0;
        for (int py = 0; py < ph; py++) {
            int y = minY + py;
            for (int px_ = 0; px_ < pw; px_++) {
                int x = minX + px_;
                int ix = y * w + x;
                // Only unmasked pixels inside the box are compared, and alpha is ignored. A fully
                // masked box gives n=0 and cost 0, so the first fitting candidate wins.
                if (mask[ix] == 0) {
                    int src_c = src[ix];
                    int can_c = cand[py][px_];
                    int dR = ((src_c >> 16) & 0xFF) - ((can_c >> 16) & 0xFF);
                    int dG = ((src_c >> 8)  & 0xFF) - ((can_c >> 8)  & 0xFF);
                    int dB = ( src_c        & 0xFF) - ( can_c        & 0xFF);
                    // A channel difference of dR=10, dG=0, dB=-5 adds 125 here. The largest
                    // per-pixel term, 3*255², still fits in an int.
                    sum += dR * dR + dG * dG + dB * dB;
                    n++;
                }
            }
        }
        return n == 0 ? 0.0 : sum / n;
    }

    /**
     * Produces an opaque patch of one colour: the mean of a band up to 3 pixels wide around the
     * box, clipped to the image.
     */
    private static int[][] fillAverage(int[] src, int w, int h,
                                        int minX, int minY, int pw, int ph) {
        // Use the mean of a ring just outside the mask.
        long sumR = 0, sumG = 0, sumB = 0; int n = 0;
        for (int y = Math.max(0, minY - 3); y < Math.min(h, minY + ph + 3); y++) {
            for (int x = Math.max(0, minX - 3); x < Math.min(w, minX + pw + 3); x++) {
                // Every pixel inside the box is skipped, masked or not, so only the surrounding
                // band contributes.
                if (x >= minX && x < minX + pw && y >= minY && y < minY + ph) continue;
                int c = src[y * w + x];
                sumR += (c >> 16) & 0xFF; sumG += (c >> 8) & 0xFF; sumB += c & 0xFF; n++;
            }
        }
        // If the band is empty because the box covers the whole image, mid-grey 128 is used for
        // each channel.
        int r = n == 0 ? 128 : (int) (sumR / n);
        int g = n == 0 ? 128 : (int) (sumG / n);
        int b = n == 0 ? 128 : (int) (sumB / n);
        int[][] out = new int[ph][pw];
        for (int y = 0; y < ph; y++)
            for (int x = 0; x < pw; x++) out[y][x] = 0xFF000000 | (r << 16) | (g << 8) | b;
        return out;
    }

    /**
     * Averages four 4x4 boxes lying diagonally outside the corners of the box. The result is 12
     * values: tl, tr, bl and br in that order, each as R, G, B, which are the indices
     * applyGradient reads.
     */
    private static int[] cornerColors(int[] px, int w, int h, int minX, int minY, int maxX, int maxY) {
        // Sample 4 corner mean colours from a small box just outside the mask.
        int s = 4;
        // The ranges are half-open, so this box covers x in [minX-4, minX) and y in [minY-4,
        // minY), and does not touch the mask box.
        int[] tl = avgBox(px, w, h, minX - s, minY - s, minX, minY);
        int[] tr = avgBox(px, w, h, maxX + 1, minY - s, maxX + 1 + s, minY);
        int[] bl = avgBox(px, w, h, minX - s, maxY + 1, minX, maxY + 1 + s);
        int[] br = avgBox(px, w, h, maxX + 1, maxY + 1, maxX + 1 + s, maxY + 1 + s);
        if (tl == null || tr == null || bl == null || br == null) return null;
        return new int[]{ tl[0], tl[1], tl[2], tr[0], tr[1], tr[2],
                          bl[0], bl[1], bl[2], br[0], br[1], br[2] };
    }

    private static int[] avgBox(int[] px, int w, int h, int x0, int y0, int x1, int y1) {
        x0 = Math.max(0, x0); y0 = Math.max(0, y0);
        x1 = Math.min(w, x1); y1 = Math.min(h, y1);
        // A range that is empty after clipping returns null, which also keeps the division by n
        // below from being zero.
        if (x0 >= x1 || y0 >= y1) return null;
        long sumR = 0, sumG = 0, sumB = 0; int n = 0;
        for (int y = y0; y < y1; y++)
            for (int x = x0; x < x1; x++) {
                int c = px[y * w + x];
                sumR += (c >> 16) & 0xFF; sumG += (c >> 8) & 0xFF; sumB += c & 0xFF; n++;
            }
        // These are truncating integer averages.
        return new int[]{ (int)(sumR/n), (int)(sumG/n), (int)(sumB/n) };
    }

    private static void applyGradient(int[] px, int w, int[][] cand, int pw, int ph,
                                       int minX, int minY, int[] c) {
        // Bilerp between 4 corner colours and blend into the patch at 95% weight.
        for (int y = 0; y < ph; y++) {
            // fy runs from 0 on the first row to 1 on the last, so the edge rows match the corner
            // colours exactly; a one-pixel dimension uses 0.
            float fy = ph <= 1 ? 0 : (float) y / (ph - 1);
            for (int x = 0; x < pw; x++) {
                float fx = pw <= 1 ? 0 : (float) x / (pw - 1);
                // corners: (0,0)=tl, (1,0)=tr, (0,1)=bl, (1,1)=br
                float r = bilerp(c[0], c[3], c[6], c[9],  fx, fy);
                float g = bilerp(c[1], c[4], c[7], c[10], fx, fy);
                float b = bilerp(c[2], c[5], c[8], c[11], fx, fy);
                int cur = cand[y][x];
                // The channel moves 95% of the way to the gradient value: current 100 with target
                // 200 gives 195.
                int nr = clamp((int) (((cur >> 16) & 0xFF) + (r - ((cur >> 16) & 0xFF)) * 0.95f));
                int ng = clamp((int) (((cur >> 8)  & 0xFF) + (g - ((cur >> 8)  & 0xFF)) * 0.95f));
                int nb = clamp((int) (( cur        & 0xFF) + (b - ( cur        & 0xFF)) * 0.95f));
                cand[y][x] = 0xFF000000 | (nr << 16) | (ng << 8) | nb;
            }
        }
    }

    private static void addTexture(int[] px, int w, int h, int[][] cand, int pw, int ph,
                                    int minX, int minY) {
        // Pick the side region whose mean colour is closest to the patch, blur it (to remove
        // structure) and add the residual high-frequency texture back into the candidate patch.
        int s = Math.max(4, Math.min(pw, ph) / 6);
        // Texture sources: 4 small side regions
        int[][] regions = new int[][]{
                { minX - pw - s, minY },
                { minX + pw + s, minY },
                { minX, minY - ph - s },
                { minX, minY + ph + s },
        };
        int[] bestSrc = null; double bestDev = Double.MAX_VALUE;
        // The mean is taken after applyGradient, so regions are judged against the gradient-tinted
        // patch.
        long[] candMean = meanColor(cand, pw, ph);
        for (int[] reg : regions) {
            int sx = reg[0], sy = reg[1];
            if (sx < 0 || sy < 0 || sx + pw > w || sy + ph > h) continue;
            int[] sub = new int[pw * ph];
            long sumR = 0, sumG = 0, sumB = 0;
            for (int y = 0; y < ph; y++) {
                int row = (sy + y) * w + sx;
                for (int x = 0; x < pw; x++) {
                    int c = px[row + x]; sub[y * pw + x] = c;
                    sumR += (c >> 16) & 0xFF; sumG += (c >> 8) & 0xFF; sumB += c & 0xFF;
                }
            }
            // The deviation is the sum of the per-channel absolute differences between integer
            // means, since sumR/(pw*ph) is long division.
            double dev = Math.abs(sumR/(pw*ph) - candMean[0]) +
                         Math.abs(sumG/(pw*ph) - candMean[1]) +
                         Math.abs(sumB/(pw*ph) - candMean[2]);
            if (dev < bestDev) { bestDev = dev; bestSrc = sub; }
        }
        // If no region fits inside the image, the patch is left without texture.
        if (bestSrc == null) return;
        // Low-pass bestSrc into "smooth"
        int[] smooth = boxBlur(bestSrc, pw, ph, Math.max(3, Math.min(pw, ph) / 3));
        // Add (raw - smooth) residual (limited magnitude) to candidate
        for (int y = 0; y < ph; y++) {
            for (int x = 0; x < pw; x++) {
                int idx = y * pw + x;
                int raw = bestSrc[idx], sm = smooth[idx];
                int dR = ((raw >> 16) & 0xFF) - ((sm >> 16) & 0xFF);
                int dG = ((raw >> 8) & 0xFF) - ((sm >> 8) & 0xFF);
                int dB = (raw & 0xFF) - (sm & 0xFF);
                int amt = 0x80; // 50% residual
                // The residual is halved and then clipped to ±8. A difference of 40 gives 20 and
                // is capped at 8, while -5 gives -2 because division truncates toward zero.
                dR = Math.max(-8, Math.min(8, (dR * amt) / 256));
                dG = Math.max(-8, Math.min(8, (dG * amt) / 256));
                dB = Math.max(-8, Math.min(8, (dB * amt) / 256));
                int c = cand[y][x];
                int nr = clamp(((c >> 16) & 0xFF) + dR);
                int ng = clamp(((c >> 8) & 0xFF) + dG);
                int nb = clamp((c & 0xFF) + dB);
                cand[y][x] = 0xFF000000 | (nr << 16) | (ng << 8) | nb;
            }
        }
    }

    /**
     * Callers pass the non-empty box dimensions, so pw*ph is at least 1.
     */
    private static long[] meanColor(int[][] cand, int pw, int ph) {
        long sumR = 0, sumG = 0, sumB = 0;
        for (int y = 0; y < ph; y++) for (int x = 0; x < pw; x++) {
            int c = cand[y][x]; sumR += (c >> 16) & 0xFF; sumG += (c >> 8) & 0xFF; sumB += c & 0xFF;
        }
        return new long[]{ sumR / (pw*ph), sumG / (pw*ph), sumB / (pw*ph) };
    }

    /**
     * A separable sliding-window blur of width 2r+1 per pass, where out-of-range indices are
     * clamped so that edge pixels repeat. Output pixels carry only RGB bits, with alpha 0, and the
     * caller reads only RGB.
     */
    private static int[] boxBlur(int[] src, int w, int h, int r) {
        int[] tmp = new int[w * h];
        int diam = 2 * r + 1;
        // Horizontal pass
        for (int y = 0; y < h; y++) {
            long sumR = 0, sumG = 0, sumB = 0;
            // This seeds the window centred on x=0; indices from -r to -1 clamp to pixel 0, which
            // is therefore counted r+1 times.
            for (int x = -r; x <= r; x++) {
                int xi = Math.min(w - 1, Math.max(0, x));
                int c = src[y*w + xi]; sumR += (c>>16)&0xFF; sumG += (c>>8)&0xFF; sumB += c&0xFF;
            }
            for (int x = 0; x < w; x++) {
                tmp[y*w + x] = (int)(sumR/diam) <<16 |
                               (int)(sumG/diam) <<8  |
                               (int)(sumB/diam);
                // Each step adds the pixel entering at x+r+1 and removes the one leaving at x-r.
                // Both indices are clamped with the same replication as the seed, so the running
                // sum stays consistent.
                int xin = Math.min(w-1, x + r + 1);
                int xout = Math.max(0, x - r);
                int cin = src[y*w + xin], cout = src[y*w + xout];
                sumR += ((cin>>16)&0xFF) - ((cout>>16)&0xFF);
                sumG += ((cin>>8)&0xFF)  - ((cout>>8)&0xFF);
                sumB += ((cin)&0xFF)     - ((cout)&0xFF);
            }
        }
        int[] out = new int[w * h];
        // Vertical pass
        for (int x = 0; x < w; x++) {
            long sumR = 0, sumG = 0, sumB = 0;
            for (int y = -r; y <= r; y++) {
                int yi = Math.min(h - 1, Math.max(0, y));
                int c = tmp[yi*w + x]; sumR += (c>>16)&0xFF; sumG += (c>>8)&0xFF; sumB += c&0xFF;
            }
            for (int y = 0; y < h; y++) {
                out[y*w + x] = (int)(sumR/diam) << 16 |
                               (int)(sumG/diam) <<  8 |
                               (int)(sumB/diam);
                int yin = Math.min(h-1, y + r + 1);
                int yout = Math.max(0, y - r);
                int cin = tmp[yin*w + x], cout = tmp[yout*w + x];
                sumR += ((cin>>16)&0xFF) - ((cout>>16)&0xFF);
                sumG += ((cin>>8)&0xFF)  - ((cout>>8)&0xFF);
                sumB += ((cin)&0xFF)     - ((cout)&0xFF);
            }
        }
        return out;
    }

    /**
     * A pixel is on the edge when any in-image 4-neighbour is unmasked. The image border alone
     * does not count.
     */
    private static boolean edgeOfMask(byte[] mask, int w, int h, int x, int y) {
        if (x > 0 && mask[y*w + x - 1] == 0) return true;
        if (x < w-1 && mask[y*w + x + 1] == 0) return true;
        if (y > 0 && mask[(y-1)*w + x] == 0) return true;
        if (y < h-1 && mask[(y+1)*w + x] == 0) return true;
        return false;
    }

    /**
     * Here t is the weight of b. Channels are truncated and alpha is forced to opaque.
     */
    private static int blend(int a, int b, float t) {
        float inv = 1f - t;
        int r = (int)(((a >> 16) & 0xFF) * inv + ((b >> 16) & 0xFF) * t);
        int g = (int)(((a >> 8)  & 0xFF) * inv + ((b >> 8)  & 0xFF) * t);
        int bl= (int)(( a        & 0xFF) * inv + ( b        & 0xFF) * t);
        return 0xFF000000 | (r << 16) | (g << 8) | bl;
    }

    private static int clamp(int v) { return v < 0 ? 0 : (v > 255 ? 255 : v); }
    /**
     * This interpolates along x on the top and bottom rows first, then along y, so (0,0) returns
     * tl and (1,1) returns br.
     */
    private static float bilerp(float tl, float tr, float bl, float br, float fx, float fy) {
        return lerp(lerp(tl, tr, fx), lerp(bl, br, fx), fy);
    }
    private static float lerp(float a, float b, float t) { return a + (b - a) * t; }
}
