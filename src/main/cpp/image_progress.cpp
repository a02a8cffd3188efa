// Colour modes and resizing behind the static native methods of com.garterix.lib.page.detection.ImageProgress.
// Each takes the addresses of two org.opencv.core.Mat objects (source, destination; they may be the same
// Mat). Sources are 8-bit grey, RGB or RGBA; the destination keeps the source's channel layout, and an
// alpha channel is carried over unchanged.

#include <jni.h>

#include <algorithm>
#include <cmath>
#include <functional>
#include <vector>

#include <opencv2/core.hpp>
#include <opencv2/imgproc.hpp>

#include "docscan.h"

namespace {

// Runs `process` on the colour part of src (grey or RGB) and writes the result to dst in src's layout.
void onColour(const cv::Mat& src, cv::Mat* dst, const std::function<cv::Mat(const cv::Mat&)>& process) {
    cv::Mat colour;
    cv::Mat alpha;
    if (src.channels() == 4) {
        cv::cvtColor(src, colour, cv::COLOR_RGBA2RGB);
        cv::extractChannel(src, alpha, 3);
    } else {
        colour = src;
    }
    cv::Mat out = process(colour);
    if (out.channels() == 1 && colour.channels() == 3) {
        cv::cvtColor(out, out, cv::COLOR_GRAY2RGB);
    }
    if (!alpha.empty()) {
        cv::Mat rgba;
        cv::cvtColor(out, rgba, out.channels() == 1 ? cv::COLOR_GRAY2RGBA : cv::COLOR_RGB2RGBA);
        cv::insertChannel(alpha, rgba, 3);
        out = rgba;
    }
    *dst = out;
}

// Odd block size for adaptive thresholds: a fraction of the shorter side, at least `minimum`.
int blockSize(const cv::Mat& image, int divisor, int minimum) {
    int size = std::max(minimum, std::min(image.cols, image.rows) / divisor);
    return size | 1;
}

cv::Mat blackAndWhite1(const cv::Mat& colour) {
    cv::Mat gray = docscan::toGray(colour);
    cv::Mat bw;
    cv::adaptiveThreshold(gray, bw, 255, cv::ADAPTIVE_THRESH_GAUSSIAN_C, cv::THRESH_BINARY,
                          blockSize(gray, 30, 15), 10);
    return bw;
}

cv::Mat blackAndWhite2(const cv::Mat& colour) {
    cv::Mat gray = docscan::toGray(colour);
    cv::medianBlur(gray, gray, 3);
    cv::Mat bw;
    cv::adaptiveThreshold(gray, bw, 255, cv::ADAPTIVE_THRESH_MEAN_C, cv::THRESH_BINARY,
                          blockSize(gray, 15, 25), 15);
    return bw;
}

// Gamma curve: below 1 lightens, above 1 darkens.
cv::Mat gamma(const cv::Mat& colour, double value) {
    cv::Mat table(1, 256, CV_8U);
    for (int i = 0; i < 256; i++) {
        table.at<uchar>(i) = cv::saturate_cast<uchar>(255.0 * std::pow(i / 255.0, value));
    }
    cv::Mat out;
    cv::LUT(colour, table, out);
    return out;
}

// out = alpha * in + beta.
cv::Mat linear(const cv::Mat& colour, double alpha, int beta) {
    cv::Mat out;
    colour.convertTo(out, -1, alpha, beta);
    return out;
}

// Unsharp mask: amount 0 leaves the image as it is.
cv::Mat sharpen(const cv::Mat& colour, float amount) {
    if (amount <= 0) return colour;
    cv::Mat blurred;
    cv::GaussianBlur(colour, blurred, cv::Size(0, 0), 2.0);
    cv::Mat out;
    cv::addWeighted(colour, 1.0 + amount, blurred, -amount, 0, out);
    return out;
}

}  // namespace

extern "C" {

JNIEXPORT void JNICALL
Java_com_garterix_lib_page_detection_ImageProgress_nativeResize(JNIEnv* env, jclass, jlong src, jlong dst,
                                                               jint width, jint height) {
    docscan::guarded(env, [&] {
        const cv::Mat& in = *(cv::Mat*) src;
        cv::Size size(std::max(1, (int) width), std::max(1, (int) height));
        int interpolation = size.area() < in.size().area() ? cv::INTER_AREA : cv::INTER_LINEAR;
        cv::Mat out;
        cv::resize(in, out, size, 0, 0, interpolation);
        *(cv::Mat*) dst = out;
    });
}

JNIEXPORT void JNICALL
Java_com_garterix_lib_page_detection_ImageProgress_nativeConvertToGray(JNIEnv* env, jclass, jlong src, jlong dst) {
    docscan::guarded(env, [&] {
        onColour(*(cv::Mat*) src, (cv::Mat*) dst, [](const cv::Mat& c) { return docscan::toGray(c); });
    });
}

// Black and white, fine: Gaussian-weighted adaptive threshold over a small neighbourhood.
JNIEXPORT void JNICALL
Java_com_garterix_lib_page_detection_ImageProgress_nativeConvertToBWImage1(JNIEnv* env, jclass, jlong src,
                                                                          jlong dst) {
    docscan::guarded(env, [&] {
        onColour(*(cv::Mat*) src, (cv::Mat*) dst, blackAndWhite1);
    });
}

// Black and white, bold: denoised, mean adaptive threshold over a larger neighbourhood.
JNIEXPORT void JNICALL
Java_com_garterix_lib_page_detection_ImageProgress_nativeConvertToBWImage2(JNIEnv* env, jclass, jlong src,
                                                                          jlong dst) {
    docscan::guarded(env, [&] {
        onColour(*(cv::Mat*) src, (cv::Mat*) dst, blackAndWhite2);
    });
}

// Lighten: `value` is a gamma (0.7 lightens).
JNIEXPORT void JNICALL
Java_com_garterix_lib_page_detection_ImageProgress_nativeAdjustBrightness(JNIEnv* env, jclass, jlong src, jlong dst,
                                                                         jdouble value) {
    docscan::guarded(env, [&] {
        onColour(*(cv::Mat*) src, (cv::Mat*) dst, [value](const cv::Mat& c) { return gamma(c, value); });
    });
}

// Contrast gain alpha and brightness offset beta: out = alpha * in + beta.
JNIEXPORT void JNICALL
Java_com_garterix_lib_page_detection_ImageProgress_nativeAdjustBrightnessAndContrast(JNIEnv* env, jclass, jlong src,
                                                                                    jlong dst, jdouble alpha,
                                                                                    jint beta) {
    docscan::guarded(env, [&] {
        onColour(*(cv::Mat*) src, (cv::Mat*) dst, [alpha, beta](const cv::Mat& c) { return linear(c, alpha, beta); });
    });
}

// The editor's sliders: gain alpha (0..2), offset beta (-100..100), then sharpening (0..5).
JNIEXPORT void JNICALL
Java_com_garterix_lib_page_detection_ImageProgress_nativeBCSH(JNIEnv* env, jclass, jlong src, jlong dst,
                                                             jdouble alpha, jint beta, jfloat sharpened) {
    docscan::guarded(env, [&] {
        onColour(*(cv::Mat*) src, (cv::Mat*) dst, [alpha, beta, sharpened](const cv::Mat& c) {
            return sharpen(linear(c, alpha, beta), sharpened);
        });
    });
}

}  // extern "C"
