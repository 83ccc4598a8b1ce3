/*
 * Maps integer points from a source rectangle onto a destination rectangle turned by a
 * quarter-turn rotation. Callers set both rectangles and the rotation, then call getSrcToDes for a
 * whole point, or getSrcToDesX and getSrcToDesY for one axis. The three methods repeat the same
 * per-rotation formulas, so a change to one mapping has to be made in all of them. Each axis is
 * scaled linearly as the destination span times the offset from the source start, divided by the
 * source span, plus a destination origin. Zero spans are replaced by 1 so the division never
 * divides by zero.
 */
package com.teltario.mtouch;

public class MyTransfer {
    public static final int ROTATION_0 = 0;
    public static final int ROTATION_90 = 1;
    public static final int ROTATION_180 = 2;
    public static final int ROTATION_270 = 3;
    /**
     * Expected to be one of the ROTATION_ constants; any other value makes getSrcToDes return (0,
     * 0) and the single-axis methods return 0.
     */
    int mRotation;
    int mSrcLeft;
    int mSrcRight;
    int mSrcTop;
    int mSrcBottom;
    int mDesLeft;
    int mDesRight;
    int mDesTop;
    int mDesBottom;

    /**
     * An inner, non-static class, so each MyPos needs an enclosing MyTransfer instance.
     */
    public class MyPos {
        public int x;
        public int y;

        public MyPos() {
            this.x = 0;
            this.y = 0;
        }
    }

    public MyTransfer() {
        this.mRotation = 0;
    }

    /**
     * The argument order is left, right, top, bottom.
     */
    public void setSrcRect(int left, int right, int top, int bottom) {
        this.mSrcLeft = left;
        this.mSrcRight = right;
        this.mSrcTop = top;
        this.mSrcBottom = bottom;
    }

    public void setDesRect(int left, int right, int top, int bottom) {
        this.mDesLeft = left;
        this.mDesRight = right;
        this.mDesTop = top;
        this.mDesBottom = bottom;
    }

    public void setRotation(int r) {
        this.mRotation = r;
    }

    /**
     * Before any setter is called all fields are 0, so every span becomes 1 and with ROTATION_0 a
     * point maps to itself.
     */
    public MyPos getSrcToDes(int srcX, int srcY) {
        MyPos p = new MyPos();
        int srcW;
        int desW;
        int srcH;
        int desH;
        if (this.mRotation == ROTATION_0) {
            srcW = this.mSrcRight - this.mSrcLeft;
            desW = this.mDesRight - this.mDesLeft;
            if (srcW == 0) {
                srcW = 1;
            }
            if (desW == 0) {
                desW = 1;
            }
            // Multiplying before dividing keeps precision, and integer division then truncates
            // toward zero. With source x 0..1000 and destination x 0..1920, srcX 500 gives
            // 1920*500/1000 + 0 = 960.
            p.x = ((desW * (srcX - this.mSrcLeft)) / srcW) + this.mDesLeft;
            srcH = this.mSrcBottom - this.mSrcTop;
            desH = this.mDesBottom - this.mDesTop;
            if (srcH == 0) {
                srcH = 1;
            }
            if (desH == 0) {
                desH = 1;
            }
            p.y = ((desH * (srcY - this.mSrcTop)) / srcH) + this.mDesTop;
        } else if (this.mRotation == ROTATION_90) {
            // At ROTATION_90, source x drives destination y, counted from the bottom edge with a
            // negative span when top is less than bottom. With destination top 0, bottom 1080 and
            // source x 0..1000, srcX 250 gives -1080*250/1000 + 1080 = 810.
            srcW = this.mSrcRight - this.mSrcLeft;
            desW = this.mDesTop - this.mDesBottom;
            if (srcW == 0) {
                srcW = 1;
            }
            if (desW == 0) {
                desW = 1;
            }
            p.y = ((desW * (srcX - this.mSrcLeft)) / srcW) + this.mDesBottom;
            srcH = this.mSrcBottom - this.mSrcTop;
            // Source y drives destination x, measured from the left edge.
            desH = this.mDesRight - this.mDesLeft;
            if (srcH == 0) {
                srcH = 1;
            }
            if (desH == 0) {
                desH = 1;
            }
            p.x = ((desH * (srcY - this.mSrcTop)) / srcH) + this.mDesLeft;
        } else if (this.mRotation == ROTATION_180) {
            // At ROTATION_180 both axes run backwards, starting from the right and bottom edges.
            srcW = this.mSrcRight - this.mSrcLeft;
            desW = this.mDesLeft - this.mDesRight;
            if (srcW == 0) {
                srcW = 1;
            }
            if (desW == 0) {
                desW = 1;
            }
            p.x = ((desW * (srcX - this.mSrcLeft)) / srcW) + this.mDesRight;
            srcH = this.mSrcBottom - this.mSrcTop;
            desH = this.mDesTop - this.mDesBottom;
            if (srcH == 0) {
                srcH = 1;
            }
            if (desH == 0) {
                desH = 1;
            }
            p.y = ((desH * (srcY - this.mSrcTop)) / srcH) + this.mDesBottom;
        } else if (this.mRotation == ROTATION_270) {
            // At ROTATION_270, source x drives destination y from the top edge, and source y
            // drives destination x starting from the right edge.
            srcW = this.mSrcRight - this.mSrcLeft;
            desW = this.mDesBottom - this.mDesTop;
            if (srcW == 0) {
                srcW = 1;
            }
            if (desW == 0) {
                desW = 1;
            }
            p.y = ((desW * (srcX - this.mSrcLeft)) / srcW) + this.mDesTop;
            srcH = this.mSrcBottom - this.mSrcTop;
            desH = this.mDesLeft - this.mDesRight;
            if (srcH == 0) {
                srcH = 1;
            }
            if (desH == 0) {
                desH = 1;
            }
            p.x = ((desH * (srcY - this.mSrcTop)) / srcH) + this.mDesRight;
        }
        return p;
    }

    /**
     * Returns the destination coordinate that source x maps to; under ROTATION_90 and ROTATION_270
     * that is a destination y value.
     */
    public int getSrcToDesX(int srcX) {
        int srcW;
        int desW;
        if (this.mRotation == ROTATION_0) {
            srcW = this.mSrcRight - this.mSrcLeft;
            desW = this.mDesRight - this.mDesLeft;
            if (srcW == 0) {
                srcW = 1;
            }
            if (desW == 0) {
                desW = 1;
            }
            return ((desW * (srcX - this.mSrcLeft)) / srcW) + this.mDesLeft;
        } else if (this.mRotation == ROTATION_90) {
            srcW = this.mSrcRight - this.mSrcLeft;
            desW = this.mDesTop - this.mDesBottom;
            if (srcW == 0) {
                srcW = 1;
            }
            if (desW == 0) {
                desW = 1;
            }
            return ((desW * (srcX - this.mSrcLeft)) / srcW) + this.mDesBottom;
        } else if (this.mRotation == ROTATION_180) {
            srcW = this.mSrcRight - this.mSrcLeft;
            desW = this.mDesLeft - this.mDesRight;
            if (srcW == 0) {
                srcW = 1;
            }
            if (desW == 0) {
                desW = 1;
            }
            return ((desW * (srcX - this.mSrcLeft)) / srcW) + this.mDesRight;
        } else if (this.mRotation == ROTATION_270) {
            srcW = this.mSrcRight - this.mSrcLeft;
            desW = this.mDesBottom - this.mDesTop;
            if (srcW == 0) {
                srcW = 1;
            }
            if (desW == 0) {
                desW = 1;
            }
            return ((desW * (srcX - this.mSrcLeft)) / srcW) + this.mDesTop;
        } else {
            return 0;
        }
    }

    /**
     * Under ROTATION_90 and ROTATION_270 the result is a destination x value, since source y
     * drives the destination x axis.
     */
    public int getSrcToDesY(int srcY) {
        int srcH;
        int desH;
        if (this.mRotation == ROTATION_0) {
            srcH = this.mSrcBottom - this.mSrcTop;
            desH = this.mDesBottom - this.mDesTop;
            if (srcH == 0) {
                srcH = 1;
            }
            if (desH == 0) {
                desH = 1;
            }
            return ((desH * (srcY - this.mSrcTop)) / srcH) + this.mDesTop;
        } else if (this.mRotation == ROTATION_90) {
            srcH = this.mSrcBottom - this.mSrcTop;
            desH = this.mDesRight - this.mDesLeft;
            if (srcH == 0) {
                srcH = 1;
            }
            if (desH == 0) {
                desH = 1;
            }
            return ((desH * (srcY - this.mSrcTop)) / srcH) + this.mDesLeft;
        } else if (this.mRotation == ROTATION_180) {
            srcH = this.mSrcBottom - this.mSrcTop;
            desH = this.mDesTop - this.mDesBottom;
            if (srcH == 0) {
                srcH = 1;
            }
            if (desH == 0) {
                desH = 1;
            }
            return ((desH * (srcY - this.mSrcTop)) / srcH) + this.mDesBottom;
        } else if (this.mRotation == ROTATION_270) {
            srcH = this.mSrcBottom - this.mSrcTop;
            desH = this.mDesLeft - this.mDesRight;
            if (srcH == 0) {
                srcH = 1;
            }
            if (desH == 0) {
                desH = 1;
            }
            return ((desH * (srcY - this.mSrcTop)) / srcH) + this.mDesRight;
        } else {
            return 0;
        }
    }
}
