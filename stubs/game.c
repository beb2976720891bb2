/*
 * Stand-in for the native game's library (the game itself is not rebuilt here). It implements the
 * CallNative_ methods that AppActivity declares by writing each call, with its values, to
 * Android's log under the tag "Game".
 */
#include <jni.h>
#include <stdio.h>

#define LINE_MAX_LEN 2048

static void LogLine(JNIEnv *env, const char *line)
{
	jclass log = (*env)->FindClass(env, "android/util/Log");
	jmethodID d = (*env)->GetStaticMethodID(env, log, "d", "(Ljava/lang/String;Ljava/lang/String;)I");
	(*env)->CallStaticIntMethod(env, log, d, (*env)->NewStringUTF(env, "Game"), (*env)->NewStringUTF(env, line));
}

/* Copies a Java string (or "null") into buf. */
static const char *Str(JNIEnv *env, jstring s, char *buf, size_t len)
{
	if (s == NULL) {
		snprintf(buf, len, "null");
	} else {
		const char *c = (*env)->GetStringUTFChars(env, s, NULL);
		snprintf(buf, len, "%s", c);
		(*env)->ReleaseStringUTFChars(env, s, c);
	}
	return buf;
}

static const char *Field(JNIEnv *env, jobject obj, const char *name, char *buf, size_t len)
{
	jclass cls = (*env)->GetObjectClass(env, obj);
	jfieldID id = (*env)->GetFieldID(env, cls, name, "Ljava/lang/String;");
	return Str(env, (jstring)(*env)->GetObjectField(env, obj, id), buf, len);
}

JNIEXPORT void JNICALL Java_com_telnodor_PDSg_AppActivity_CallNative_1AppEvent(JNIEnv *env, jobject self, jint type, jint code, jstring data)
{
	char line[LINE_MAX_LEN], a[LINE_MAX_LEN];
	snprintf(line, sizeof line, "CallNative_AppEvent(%d, %d, %s)", type, code, Str(env, data, a, sizeof a));
	LogLine(env, line);
}

JNIEXPORT void JNICALL Java_com_telnodor_PDSg_AppActivity_CallNative_1AppValueChanged(JNIEnv *env, jobject self, jstring key, jstring value)
{
	char line[LINE_MAX_LEN], a[512], b[1024];
	snprintf(line, sizeof line, "CallNative_AppValueChanged(%s, %s)", Str(env, key, a, sizeof a), Str(env, value, b, sizeof b));
	LogLine(env, line);
}

JNIEXPORT void JNICALL Java_com_telnodor_PDSg_AppActivity_CallNative_1ProductsEvent(JNIEnv *env, jobject self, jstring key, jstring price, jstring currency, jint code)
{
	char line[LINE_MAX_LEN], a[512], b[512], c[512];
	snprintf(line, sizeof line, "CallNative_ProductsEvent(%s, %s, %s, %d)", Str(env, key, a, sizeof a),
			Str(env, price, b, sizeof b), Str(env, currency, c, sizeof c), code);
	LogLine(env, line);
}

JNIEXPORT void JNICALL Java_com_telnodor_PDSg_AppActivity_CallNative_1FacebookEvent(JNIEnv *env, jobject self, jint type, jint code, jint subCode, jstring data)
{
	char line[LINE_MAX_LEN], a[LINE_MAX_LEN];
	snprintf(line, sizeof line, "CallNative_FacebookEvent(%d, %d, %d, %s)", type, code, subCode, Str(env, data, a, sizeof a));
	LogLine(env, line);
}

JNIEXPORT void JNICALL Java_com_telnodor_PDSg_AppActivity_CallNative_1FacebookUserEvent(JNIEnv *env, jobject self, jobject user, jint type)
{
	char line[LINE_MAX_LEN], a[256], b[256], c[512];
	snprintf(line, sizeof line, "CallNative_FacebookUserEvent(%s, %s, %s, %d)", Field(env, user, "UserID", a, sizeof a),
			Field(env, user, "UserName", b, sizeof b), Field(env, user, "ImagePath", c, sizeof c), type);
	LogLine(env, line);
}

JNIEXPORT void JNICALL Java_com_telnodor_PDSg_AppActivity_CallNative_1PurchaseEvent(JNIEnv *env, jobject self, jint type, jboolean success, jint productId, jstring key, jstring json, jstring signature)
{
	char line[LINE_MAX_LEN * 2], a[256], b[LINE_MAX_LEN], c[1024];
	snprintf(line, sizeof line, "CallNative_PurchaseEvent(%d, %s, %d, %s, %s, %s)", type, success ? "true" : "false", productId,
			Str(env, key, a, sizeof a), Str(env, json, b, sizeof b), Str(env, signature, c, sizeof c));
	LogLine(env, line);
}
