// stcamera3: the native image processing behind com.calroren.cameralib.CameraLib, on OpenCV.
//
// Bitmaps are read and written through the Java calls Bitmap.getPixels/setPixels (no
// android/bitmap.h needed), so a Bitmap is always changed in place. A pixel int 0xAARRGGBB lies in
// memory as B,G,R,A on little-endian machines, which is OpenCV's BGRA order.

#include <jni.h>

#include <opencv2/core.hpp>
#include <opencv2/dnn.hpp>
#include <opencv2/imgproc.hpp>
#include <opencv2/photo.hpp>

#include <algorithm>
#include <cmath>
#include <string>
#include <vector>

using namespace cv;

namespace {

// ---------------------------------------------------------------- Bitmap access through JNI

bool bitmapSize(JNIEnv* env, jobject bm, int& w, int& h) {
	if (bm == nullptr) return false;
	jclass cls = env->GetObjectClass(bm);
	w = env->CallIntMethod(bm, env->GetMethodID(cls, "getWidth", "()I"));
	h = env->CallIntMethod(bm, env->GetMethodID(cls, "getHeight", "()I"));
	env->DeleteLocalRef(cls);
	return !env->ExceptionCheck() && w > 0 && h > 0;
}

// The bitmap as CV_8UC4 (B,G,R,A); empty when it cannot be read (a Java exception may be pending).
Mat readBitmap(JNIEnv* env, jobject bm) {
	int w, h;
	if (!bitmapSize(env, bm, w, h)) return Mat();
	jintArray arr = env->NewIntArray(w * h);
	if (arr == nullptr) return Mat();
	jclass cls = env->GetObjectClass(bm);
	env->CallVoidMethod(bm, env->GetMethodID(cls, "getPixels", "([IIIIIII)V"), arr, 0, w, 0, 0, w, h);
	env->DeleteLocalRef(cls);
	Mat out;
	if (!env->ExceptionCheck()) {
		out.create(h, w, CV_8UC4);
		env->GetIntArrayRegion(arr, 0, w * h, reinterpret_cast<jint*>(out.data));
	}
	env->DeleteLocalRef(arr);
	return out;
}

bool writeBitmap(JNIEnv* env, jobject bm, const Mat& bgra) {
	CV_Assert(bgra.type() == CV_8UC4 && bgra.isContinuous());
	int w = bgra.cols, h = bgra.rows;
	jintArray arr = env->NewIntArray(w * h);
	if (arr == nullptr) return false;
	env->SetIntArrayRegion(arr, 0, w * h, reinterpret_cast<const jint*>(bgra.data));
	jclass cls = env->GetObjectClass(bm);
	env->CallVoidMethod(bm, env->GetMethodID(cls, "setPixels", "([IIIIIII)V"), arr, 0, w, 0, 0, w, h);
	env->DeleteLocalRef(cls);
	env->DeleteLocalRef(arr);
	return !env->ExceptionCheck();
}

// Splits BGRA into BGR and A, and joins them back.
void splitAlpha(const Mat& bgra, Mat& bgr, Mat& alpha) {
	cvtColor(bgra, bgr, COLOR_BGRA2BGR);
	extractChannel(bgra, alpha, 3);
}

Mat joinAlpha(const Mat& bgr, const Mat& alpha) {
	Mat out;
	cvtColor(bgr, out, COLOR_BGR2BGRA);
	insertChannel(alpha, out, 3);
	return out;
}

// A mask bitmap as CV_8U 0/255 of the given size. An ALPHA_8 or transparent mask is read from its
// alpha; a fully opaque one (e.g. white strokes on black) from its brightness.
Mat readMask(JNIEnv* env, jobject bm, Size size) {
	Mat m = readBitmap(env, bm);
	if (m.empty()) return m;
	Mat alpha, grey;
	extractChannel(m, alpha, 3);
	double amin;
	minMaxLoc(alpha, &amin);
	if (amin >= 255) {
		cvtColor(m, grey, COLOR_BGRA2GRAY);
		alpha = grey;
	}
	if (alpha.size() != size) resize(alpha, alpha, size, 0, 0, INTER_LINEAR);
	Mat out;
	threshold(alpha, out, 0, 255, THRESH_BINARY);
	return out;
}

void throwJava(JNIEnv* env, const char* what) {
	if (env->ExceptionCheck()) return;
	jclass cls = env->FindClass("java/lang/RuntimeException");
	if (cls != nullptr) env->ThrowNew(cls, what);
}

// Runs body and turns an OpenCV error into a Java RuntimeException.
template <typename R, typename F>
R guarded(JNIEnv* env, R failed, F body) {
	try {
		return body();
	} catch (const cv::Exception& e) {
		throwJava(env, e.what());
	} catch (const std::exception& e) {
		throwJava(env, e.what());
	}
	return failed;
}

// Reads image, lets change alter its colour channels in place, and writes them back with the alpha
// kept: change's result, or failed when the picture cannot be read or written.
template <typename R, typename F>
R changeColours(JNIEnv* env, jobject image, R failed, F change) {
	return guarded<R>(env, failed, [&]() -> R {
		Mat img = readBitmap(env, image);
		if (img.empty()) return failed;
		Mat bgr, alpha;
		splitAlpha(img, bgr, alpha);
		R result = change(bgr);
		return writeBitmap(env, image, joinAlpha(bgr, alpha)) ? result : failed;
	});
}

// ---------------------------------------------------------------- the image operations

// Repairs the masked pixels from their surroundings.
void repair(Mat& bgr, const Mat& mask, double radius, int method) {
	if (countNonZero(mask) == 0) return;
	Mat out;
	inpaint(bgr, mask, out, radius, method);
	out.copyTo(bgr, mask);
}

// bgr takes other where weight (CV_32F, 0..1) is 1, and a mix of both between.
void blend(Mat& bgr, const Mat& other, const Mat& weight) {
	Mat w3, src, oth, out;
	cvtColor(weight, w3, COLOR_GRAY2BGR);
	bgr.convertTo(src, CV_32FC3);
	other.convertTo(oth, CV_32FC3);
	out = oth.mul(w3) + src.mul(Scalar::all(1) - w3);
	out.convertTo(bgr, CV_8UC3);
}

// Repairs the masked area from its surroundings; with smooth > 0 the repair reaches smooth pixels
// further and fades into the picture there.
void patchArea(Mat& bgr, const Mat& mask, float smooth) {
	if (countNonZero(mask) == 0) return;
	Mat area = mask, fixed, weight;
	if (smooth > 0) {
		int r = (int) std::ceil(smooth);
		dilate(mask, area, getStructuringElement(MORPH_ELLIPSE, Size(2 * r + 1, 2 * r + 1)));
	}
	inpaint(bgr, area, fixed, 3, INPAINT_TELEA);
	area.convertTo(weight, CV_32F, 1.0 / 255);
	if (smooth > 0) {
		Mat inside;
		mask.convertTo(inside, CV_32F, 1.0 / 255);
		GaussianBlur(weight, weight, Size(), smooth / 2 + 0.5);
		weight = max(weight, inside);
	}
	blend(bgr, fixed, weight);
}

// Size of the largest defect that dust and scratch removal look for, after the picture's size.
int defectSize(const Mat& img) {
	return std::max(5, std::min(img.cols, img.rows) / 60);
}

// 255 where the label is one that keep marks.
Mat labelMask(const Mat& labels, const std::vector<uchar>& keep) {
	Mat out(labels.size(), CV_8U);
	for (int y = 0; y < labels.rows; ++y) {
		const int* l = labels.ptr<int>(y);
		uchar* o = out.ptr<uchar>(y);
		for (int x = 0; x < labels.cols; ++x) o[x] = keep[l[x]];
	}
	return out;
}

// Whether component i of labels stands alone: little of the picture a few pixels around it is like
// it. A corner of a larger shape, which also differs from the median, has the rest of that shape there.
bool standsAlone(const Mat& grey, const Mat& labels, const Mat& stats, int i) {
	Rect box(stats.at<int>(i, CC_STAT_LEFT) - 4, stats.at<int>(i, CC_STAT_TOP) - 4,
			stats.at<int>(i, CC_STAT_WIDTH) + 8, stats.at<int>(i, CC_STAT_HEIGHT) + 8);
	box &= Rect(0, 0, grey.cols, grey.rows);
	Mat speck = labels(box) == i, near, ring, diff;
	dilate(speck, near, getStructuringElement(MORPH_ELLIPSE, Size(3, 3)));
	dilate(speck, ring, getStructuringElement(MORPH_ELLIPSE, Size(9, 9)));
	ring -= near;
	absdiff(grey(box), Scalar::all(mean(grey(box), speck)[0]), diff);
	return countNonZero((diff < 15) & ring) * 10 < countNonZero(ring);
}

// Small compact specks, lighter or darker than the picture around them, are found against a median
// of the picture and inpainted. Returns how many were removed.
int removeDust(Mat& bgr) {
	int d = defectSize(bgr);
	Mat grey, background, diff, mask;
	cvtColor(bgr, grey, COLOR_BGR2GRAY);
	medianBlur(grey, background, 2 * d + 1);
	absdiff(grey, background, diff);
	threshold(diff, mask, 30, 255, THRESH_BINARY);
	Mat labels, stats, centroids;
	int n = connectedComponentsWithStats(mask, labels, stats, centroids, 8);
	std::vector<uchar> keep(n, 0);
	int count = 0;
	for (int i = 1; i < n; ++i) {
		int bw = stats.at<int>(i, CC_STAT_WIDTH), bh = stats.at<int>(i, CC_STAT_HEIGHT);
		int area = stats.at<int>(i, CC_STAT_AREA);
		// a speck fits in d x d, fills a fair part of its box (a line or an edge does not) and is
		// no part of a larger shape
		if (bw <= d && bh <= d && area * 3 >= bw * bh && standsAlone(grey, labels, stats, i)) {
			keep[i] = 255;
			++count;
		}
	}
	if (count == 0) return 0;
	Mat specks = labelMask(labels, keep);
	dilate(specks, specks, getStructuringElement(MORPH_ELLIPSE, Size(5, 5)));
	repair(bgr, specks, 3, INPAINT_TELEA);
	return count;
}

// Thin long lines, darker (or lighter) than the picture beside them, are found with black-hat and
// top-hat filters and inpainted. Returns how many were removed.
int removeScratches(Mat& bgr) {
	int d = defectSize(bgr);
	int width = std::max(2, d / 3);            // widest line taken for a scratch
	int length = std::max(3 * d, std::min(bgr.cols, bgr.rows) / 8);   // shortest one
	Mat grey;
	cvtColor(bgr, grey, COLOR_BGR2GRAY);
	Mat kernel = getStructuringElement(MORPH_ELLIPSE, Size(2 * width + 3, 2 * width + 3));
	Mat dark, light, hat, mask;
	morphologyEx(grey, dark, MORPH_BLACKHAT, kernel);
	morphologyEx(grey, light, MORPH_TOPHAT, kernel);
	hat = max(dark, light);
	threshold(hat, mask, 25, 255, THRESH_BINARY);
	Mat labels, stats, centroids;
	int n = connectedComponentsWithStats(mask, labels, stats, centroids, 8);
	// the pixels of each component long enough to be a scratch, gathered in one pass
	std::vector<std::vector<Point>> pts(n);
	for (int y = 0; y < labels.rows; ++y) {
		const int* l = labels.ptr<int>(y);
		for (int x = 0; x < labels.cols; ++x)
			if (l[x] > 0 && stats.at<int>(l[x], CC_STAT_AREA) >= length) pts[l[x]].push_back(Point(x, y));
	}
	std::vector<uchar> keep(n, 0);
	int count = 0;
	for (int i = 1; i < n; ++i) {
		if (pts[i].empty()) continue;
		int area = (int) pts[i].size();
		RotatedRect box = minAreaRect(pts[i]);
		double longSide = std::max(box.size.width, box.size.height);
		// long, and on average no wider than a scratch
		if (longSide >= length && area <= longSide * (width + 1)) {
			keep[i] = 255;
			++count;
		}
	}
	if (count == 0) return 0;
	Mat lines = labelMask(labels, keep);
	dilate(lines, lines, getStructuringElement(MORPH_ELLIPSE, Size(5, 5)));
	repair(bgr, lines, 3, INPAINT_TELEA);
	return count;
}

// Impulse noise: a pixel far from the median of its 3x3 neighbourhood takes that median.
void despeckle(Mat& bgr) {
	Mat med, diff, grey, mask;
	medianBlur(bgr, med, 3);
	absdiff(bgr, med, diff);
	cvtColor(diff, grey, COLOR_BGR2GRAY);
	threshold(grey, mask, 20, 255, THRESH_BINARY);
	med.copyTo(bgr, mask);
	// what is left is fine grain: a light non-local means pass
	Mat out;
	fastNlMeansDenoisingColored(bgr, out, 5, 5, 5, 15);
	bgr = out;
}

// The gain and offset that stretch the picture's range (0.5% clipped at each end) to 0..255.
void levels(const Mat& channel, double& lo, double& hi) {
	int hist[256] = {0};
	for (int y = 0; y < channel.rows; ++y) {
		const uchar* p = channel.ptr<uchar>(y);
		for (int x = 0; x < channel.cols; ++x) hist[p[x]]++;
	}
	long total = (long) channel.total(), clip = total / 200, acc = 0;
	int l = 0, h = 255;
	for (acc = 0; l < 255 && acc + hist[l] <= clip; ++l) acc += hist[l];
	for (acc = 0; h > 0 && acc + hist[h] <= clip; --h) acc += hist[h];
	if (h <= l) { l = 0; h = 255; }
	lo = l;
	hi = h;
}

void applyLinear(Mat& bgr, double gain, double offset) {
	bgr.convertTo(bgr, -1, gain, offset);
}

void unsharp(const Mat& bgr, Mat& out, double sigma, double amount) {
	Mat blur;
	GaussianBlur(bgr, blur, Size(), sigma);
	addWeighted(bgr, 1 + amount, blur, -amount, 0, out);
}

double sharpenSigma(const Mat& img) {
	return std::max(1.0, std::min(img.cols, img.rows) / 400.0);
}

Mat gammaLut(float g) {
	Mat lut(1, 256, CV_8U);
	double e = 1.0 / std::max(g, 0.01f);
	for (int i = 0; i < 256; ++i)
		lut.at<uchar>(i) = saturate_cast<uchar>(255.0 * std::pow(i / 255.0, e));
	return lut;
}

// The document's four corners: the largest light region's outline (Otsu), else the largest closed
// outline of the edges, reduced to a quadrilateral. Corners in pixels of img, clockwise from top-left.
bool quadOf(const std::vector<Point>& contour, double minArea, std::vector<Point2f>& quad) {
	std::vector<Point> hull, poly;
	convexHull(contour, hull);
	if (contourArea(hull) < minArea) return false;
	double perim = arcLength(hull, true);
	for (double eps = 0.01; eps <= 0.1; eps += 0.005) {
		approxPolyDP(hull, poly, eps * perim, true);
		if (poly.size() == 4) break;
	}
	// a quadrilateral fills nearly all of its outline's hull (a round blob does not)
	if (poly.size() != 4 || contourArea(poly) < std::max(minArea, 0.85 * contourArea(hull))) return false;
	quad.assign(poly.begin(), poly.end());
	return true;
}

bool findDocument(const Mat& grey, std::vector<Point2f>& quad) {
	double minArea = grey.total() * 0.05;
	Mat blur, bin;
	GaussianBlur(grey, blur, Size(5, 5), 0);
	std::vector<std::vector<Point>> contours;
	threshold(blur, bin, 0, 255, THRESH_BINARY | THRESH_OTSU);
	morphologyEx(bin, bin, MORPH_OPEN, getStructuringElement(MORPH_RECT, Size(5, 5)));
	findContours(bin, contours, RETR_EXTERNAL, CHAIN_APPROX_SIMPLE);
	std::sort(contours.begin(), contours.end(), [](const std::vector<Point>& a, const std::vector<Point>& b) {
		return contourArea(a) > contourArea(b);
	});
	// a region that covers the whole frame is the ground, not the document
	for (auto& c : contours) {
		Rect r = boundingRect(c);
		if (r.width >= grey.cols - 2 && r.height >= grey.rows - 2) continue;
		if (quadOf(c, minArea, quad)) return true;
		break;
	}
	Mat edges;
	Canny(blur, edges, 30, 90);
	dilate(edges, edges, Mat(), Point(-1, -1), 2);
	contours.clear();
	findContours(edges, contours, RETR_EXTERNAL, CHAIN_APPROX_SIMPLE);
	std::sort(contours.begin(), contours.end(), [](const std::vector<Point>& a, const std::vector<Point>& b) {
		return contourArea(a) > contourArea(b);
	});
	for (auto& c : contours)
		if (quadOf(c, minArea, quad)) return true;
	return false;
}

void orderClockwise(std::vector<Point2f>& q) {
	// each corner once, by its angle about the centre (clockwise on screen, y down), then turned
	// to start at the top-left one, the smallest x+y
	Point2f c = (q[0] + q[1] + q[2] + q[3]) * 0.25f;
	std::sort(q.begin(), q.end(), [&](const Point2f& a, const Point2f& b) {
		return std::atan2(a.y - c.y, a.x - c.x) < std::atan2(b.y - c.y, b.x - c.x);
	});
	std::rotate(q.begin(), std::min_element(q.begin(), q.end(), [](const Point2f& a, const Point2f& b) {
		return a.x + a.y < b.x + b.y;
	}), q.end());
}

// The a,b cluster centres of the colorization network's 313 classes: the grid points (step 10) of
// its ab gamut, column by column: a, then the first and last b of that column.
Mat colorizationClasses() {
	static const int columns[][3] = {
		{-90, 50, 90}, {-80, 20, 90}, {-70, 0, 90}, {-60, -20, 90}, {-50, -30, 100},
		{-40, -40, 100}, {-30, -50, 100}, {-20, -50, 100}, {-10, -60, 100}, {0, -70, 100},
		{10, -80, 90}, {20, -80, 90}, {30, -90, 90}, {40, -100, 90}, {50, -100, 80},
		{60, -110, 80}, {70, -110, 80}, {80, -110, 70}, {90, -110, 70}, {100, -90, 0}};
	std::vector<float> a, b;
	for (auto& c : columns)
		for (int v = c[1]; v <= c[2]; v += 10) {
			a.push_back((float) c[0]);
			b.push_back((float) v);
		}
	CV_Assert(a.size() == 313);
	int sz[] = {2, 313, 1, 1};
	Mat pts(4, sz, CV_32F);
	std::copy(a.begin(), a.end(), pts.ptr<float>());
	std::copy(b.begin(), b.end(), pts.ptr<float>() + 313);
	return pts;
}

} // namespace

// ---------------------------------------------------------------- JNI entry points

extern "C" {

// Fills the masked pixels of orig from around them. "Precise" (full) works at full size with the
// Navier-Stokes method; otherwise a large picture is repaired on a copy of at most 1024 px and
// only the masked pixels are taken back.
JNIEXPORT jboolean JNICALL Java_com_calroren_cameralib_CameraLib_inpaint(JNIEnv* env, jclass, jobject orig, jobject maskBm, jboolean full) {
	return guarded<jboolean>(env, JNI_FALSE, [&]() -> jboolean {
		Mat img = readBitmap(env, orig);
		if (img.empty()) return JNI_FALSE;
		Mat mask = readMask(env, maskBm, img.size());
		if (mask.empty()) return JNI_FALSE;
		Mat bgr, alpha;
		splitAlpha(img, bgr, alpha);
		int longest = std::max(bgr.cols, bgr.rows);
		if (full || longest <= 1024) {
			repair(bgr, mask, full ? 5 : 3, full ? INPAINT_NS : INPAINT_TELEA);
		} else {
			double s = 1024.0 / longest;
			Mat small, smallMask, fixed;
			resize(bgr, small, Size(), s, s, INTER_AREA);
			resize(mask, smallMask, small.size(), 0, 0, INTER_NEAREST);
			dilate(smallMask, smallMask, Mat());
			repair(small, smallMask, 3, INPAINT_TELEA);
			resize(small, fixed, bgr.size(), 0, 0, INTER_LINEAR);
			fixed.copyTo(bgr, mask);
		}
		return writeBitmap(env, orig, joinAlpha(bgr, alpha));
	});
}

// Colours a grey picture with the colorization network in path; false when it cannot be loaded.
JNIEXPORT jboolean JNICALL Java_com_calroren_cameralib_CameraLib_colorize(JNIEnv* env, jclass, jstring path, jobject input) {
	if (path == nullptr) return JNI_FALSE;
	const char* p = env->GetStringUTFChars(path, nullptr);
	std::string dir(p);
	env->ReleaseStringUTFChars(path, p);
	dnn::Net net;
	try {
		net = dnn::readNetFromCaffe(dir + "/colorization_deploy_v2.prototxt", dir + "/colorization_release_v2.caffemodel");
	} catch (const cv::Exception&) {
		return JNI_FALSE;
	}
	if (net.empty()) return JNI_FALSE;
	return guarded<jboolean>(env, JNI_FALSE, [&]() -> jboolean {
		net.getLayer(net.getLayerId("class8_ab"))->blobs.push_back(colorizationClasses());
		net.getLayer(net.getLayerId("conv8_313_rh"))->blobs.push_back(Mat(1, 313, CV_32F, Scalar(2.606)));
		Mat img = readBitmap(env, input);
		if (img.empty()) return JNI_FALSE;
		Mat bgr, alpha, f, lab, L, small;
		splitAlpha(img, bgr, alpha);
		bgr.convertTo(f, CV_32F, 1.0 / 255);
		cvtColor(f, lab, COLOR_BGR2Lab);
		extractChannel(lab, L, 0);
		resize(L, small, Size(224, 224));
		small -= 50;
		net.setInput(dnn::blobFromImage(small));
		Mat result = net.forward();
		Size size(result.size[3], result.size[2]);
		Mat a(size, CV_32F, result.ptr(0, 0)), b(size, CV_32F, result.ptr(0, 1));
		resize(a, a, bgr.size());
		resize(b, b, bgr.size());
		Mat chans[] = {L, a, b}, color;
		merge(chans, 3, lab);
		cvtColor(lab, color, COLOR_Lab2BGR);
		color.convertTo(bgr, CV_8U, 255);
		return writeBitmap(env, input, joinAlpha(bgr, alpha));
	});
}

// Writes source with gamma g applied into target (same size): out = 255 (in/255)^(1/g), so g > 1
// brightens.
JNIEXPORT jboolean JNICALL Java_com_calroren_cameralib_CameraLib_gamma(JNIEnv* env, jclass, jobject source, jobject target, jfloat g) {
	return guarded<jboolean>(env, JNI_FALSE, [&]() -> jboolean {
		Mat img = readBitmap(env, source);
		if (img.empty()) return JNI_FALSE;
		Mat bgr, alpha, out;
		splitAlpha(img, bgr, alpha);
		LUT(bgr, gammaLut(g), out);
		return writeBitmap(env, target, joinAlpha(out, alpha));
	});
}

// The gamma that brings the picture's mean brightness to mid-grey.
JNIEXPORT jfloat JNICALL Java_com_calroren_cameralib_CameraLib_gammacalc(JNIEnv* env, jclass, jobject image) {
	return guarded<jfloat>(env, 1.0f, [&]() -> jfloat {
		Mat img = readBitmap(env, image);
		if (img.empty()) return 1.0f;
		Mat grey;
		cvtColor(img, grey, COLOR_BGRA2GRAY);
		double m = mean(grey)[0] / 255.0;
		m = std::min(0.99, std::max(0.01, m));
		return (jfloat) (std::log(m) / std::log(0.5));
	});
}

// Finds the document's corners and writes them to pix as x,y pairs on a 0..cor grid, clockwise
// from top-left (the crop view's order); false when none is found.
JNIEXPORT jboolean JNICALL Java_com_calroren_cameralib_CameraLib_selectAreaOld(JNIEnv* env, jclass, jobject bm, jintArray pix, jint cor) {
	return guarded<jboolean>(env, JNI_FALSE, [&]() -> jboolean {
		Mat img = readBitmap(env, bm);
		if (img.empty() || pix == nullptr || env->GetArrayLength(pix) < 8) return JNI_FALSE;
		Mat grey;
		cvtColor(img, grey, COLOR_BGRA2GRAY);
		double s = std::min(1.0, 512.0 / std::max(grey.cols, grey.rows));
		if (s < 1) resize(grey, grey, Size(), s, s, INTER_AREA);
		std::vector<Point2f> quad;
		if (!findDocument(grey, quad)) return JNI_FALSE;
		orderClockwise(quad);
		jint out[8];
		for (int i = 0; i < 4; ++i) {
			out[2 * i] = (jint) std::lround(std::min(std::max(quad[i].x / grey.cols, 0.f), 1.f) * cor);
			out[2 * i + 1] = (jint) std::lround(std::min(std::max(quad[i].y / grey.rows, 0.f), 1.f) * cor);
		}
		env->SetIntArrayRegion(pix, 0, 8, out);
		return JNI_TRUE;
	});
}

// Repairs the pixels under the mask from the surroundings; the repair fades into the picture over
// smooth pixels at the mask's edge.
JNIEXPORT jboolean JNICALL Java_com_calroren_cameralib_CameraLib_patch(JNIEnv* env, jclass, jobject image, jobject maskBm, jfloat smooth) {
	return guarded<jboolean>(env, JNI_FALSE, [&]() -> jboolean {
		Mat img = readBitmap(env, image);
		if (img.empty()) return JNI_FALSE;
		Mat mask = readMask(env, maskBm, img.size());
		if (mask.empty()) return JNI_FALSE;
		Mat bgr, alpha;
		splitAlpha(img, bgr, alpha);
		patchArea(bgr, mask, smooth);
		return writeBitmap(env, image, joinAlpha(bgr, alpha));
	});
}

// Sharpens the whole picture with an unsharp mask.
JNIEXPORT jboolean JNICALL Java_com_calroren_cameralib_CameraLib_unsharpmask(JNIEnv* env, jclass, jobject bitmap) {
	return changeColours<jboolean>(env, bitmap, JNI_FALSE, [&](Mat& bgr) -> jboolean {
		Mat out;
		unsharp(bgr, out, sharpenSigma(bgr), 1.0);
		bgr = out;
		return JNI_TRUE;
	});
}

// Sharpens orig under the stroke's mask (copy), more with a higher brush strength.
JNIEXPORT jboolean JNICALL Java_com_calroren_cameralib_CameraLib_unsharpmaskM(JNIEnv* env, jclass, jobject orig, jobject maskBm, jfloat intensity) {
	return guarded<jboolean>(env, JNI_FALSE, [&]() -> jboolean {
		Mat img = readBitmap(env, orig);
		if (img.empty()) return JNI_FALSE;
		Mat m = readBitmap(env, maskBm);
		if (m.empty()) return JNI_FALSE;
		Mat weight;   // the mask's coverage, soft edges kept
		extractChannel(m, weight, 3);
		if (weight.size() != img.size()) resize(weight, weight, img.size());
		weight.convertTo(weight, CV_32F, 1.0 / 255);
		Mat bgr, alpha, sharp;
		splitAlpha(img, bgr, alpha);
		unsharp(bgr, sharp, sharpenSigma(bgr), 0.5 + 0.05 * std::max(0.f, (float) intensity));
		blend(bgr, sharp, weight);
		return writeBitmap(env, orig, joinAlpha(bgr, alpha));
	});
}

// Removes dust specks; returns how many, or -1 when the picture cannot be read.
JNIEXPORT jint JNICALL Java_com_calroren_cameralib_CameraLib_dust(JNIEnv* env, jclass, jobject image) {
	return changeColours<jint>(env, image, -1, [&](Mat& bgr) -> jint {
		return removeDust(bgr);
	});
}

// Removes thin scratches; returns how many, or -1 when the picture cannot be read.
JNIEXPORT jint JNICALL Java_com_calroren_cameralib_CameraLib_scratch(JNIEnv* env, jclass, jobject image) {
	return changeColours<jint>(env, image, -1, [&](Mat& bgr) -> jint {
		return removeScratches(bgr);
	});
}

// Median filter (3x3, 5x5 on pictures over 1000 px); 0, or -1 when the picture cannot be read.
JNIEXPORT jint JNICALL Java_com_calroren_cameralib_CameraLib_median(JNIEnv* env, jclass, jobject image) {
	return changeColours<jint>(env, image, -1, [&](Mat& bgr) -> jint {
		Mat out;
		medianBlur(bgr, out, std::max(bgr.cols, bgr.rows) > 1000 ? 5 : 3);
		bgr = out;
		return 0;
	});
}

// Auto levels: each colour channel's range (0.5% clipped at each end) is stretched to 0..255.
JNIEXPORT jint JNICALL Java_com_calroren_cameralib_CameraLib_auto(JNIEnv* env, jclass, jobject image) {
	return changeColours<jint>(env, image, -1, [&](Mat& bgr) -> jint {
		std::vector<Mat> ch;
		split(bgr, ch);
		for (Mat& c : ch) {
			double lo, hi;
			levels(c, lo, hi);
			double gain = 255.0 / std::max(1.0, hi - lo);
			c.convertTo(c, -1, gain, -lo * gain);
		}
		merge(ch, bgr);
		return 0;
	});
}

// Non-local means denoising with strength h; hBW is the strength for a black-and-white picture
// (0: the same h).
JNIEXPORT jint JNICALL Java_com_calroren_cameralib_CameraLib_nativeDenoiseBm(JNIEnv* env, jclass, jobject image, jint h, jint hBW) {
	return changeColours<jint>(env, image, -1, [&](Mat& bgr) -> jint {
		Mat out;
		std::vector<Mat> ch;
		split(bgr, ch);
		bool grey = countNonZero(ch[0] != ch[1]) == 0 && countNonZero(ch[1] != ch[2]) == 0;
		float strength = (float) (grey && hBW > 0 ? hBW : h);
		fastNlMeansDenoisingColored(bgr, out, strength, strength, 7, 21);
		bgr = out;
		return 0;
	});
}

// Despeckle: impulse noise taken out by a selective median, then a light non-local means pass.
JNIEXPORT jboolean JNICALL Java_com_calroren_cameralib_CameraLib_ocvdenoise(JNIEnv* env, jclass, jobject image) {
	return changeColours<jboolean>(env, image, JNI_FALSE, [&](Mat& bgr) -> jboolean {
		despeckle(bgr);
		return JNI_TRUE;
	});
}

// out = c (in - 127.5) + 127.5 + brightness, with c = 1 + contrast/100: brightness in levels of
// 0..255, contrast in percent (the form of the tune tool's colour matrix).
JNIEXPORT jint JNICALL Java_com_calroren_cameralib_CameraLib_brightnesscontrast(JNIEnv* env, jclass, jobject image, jint brightness, jint contrast) {
	return changeColours<jint>(env, image, -1, [&](Mat& bgr) -> jint {
		double c = std::max(0.0, 1.0 + contrast / 100.0);
		applyLinear(bgr, c, brightness + (1 - c) * 127.5);
		return 0;
	});
}

// The automatic brightness/contrast: param[0] the gain c and param[1] the offset d of out = c in + d
// that stretches the brightness range (0.5% clipped at each end) to 0..255.
JNIEXPORT jint JNICALL Java_com_calroren_cameralib_CameraLib_brcontcalc(JNIEnv* env, jclass, jobject image, jfloatArray param) {
	return guarded<jint>(env, -1, [&]() -> jint {
		Mat img = readBitmap(env, image);
		if (img.empty() || param == nullptr || env->GetArrayLength(param) < 2) return -1;
		Mat grey;
		cvtColor(img, grey, COLOR_BGRA2GRAY);
		double lo, hi;
		levels(grey, lo, hi);
		jfloat out[2];
		out[0] = (jfloat) (255.0 / std::max(1.0, hi - lo));
		out[1] = (jfloat) (-lo * out[0]);
		env->SetFloatArrayRegion(param, 0, 2, out);
		return 0;
	});
}

} // extern "C"
