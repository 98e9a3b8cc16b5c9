/*
 * Stand-in for the engine's native library libcocos2dcpp (cocos2d-x and the game's C++): no game logic.
 * It reports each call from the Java side as one line on Java's System.out.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static void report(JNIEnv *env, const char *line)
{
	jclass system = (*env)->FindClass(env, "java/lang/System");
	jfieldID out_id = (*env)->GetStaticFieldID(env, system, "out", "Ljava/io/PrintStream;");
	jobject out = (*env)->GetStaticObjectField(env, system, out_id);
	jclass stream = (*env)->GetObjectClass(env, out);
	jmethodID println = (*env)->GetMethodID(env, stream, "println", "(Ljava/lang/String;)V");
	(*env)->CallVoidMethod(env, out, println, (*env)->NewStringUTF(env, line));
}

JNIEXPORT jint JNICALL Java_com_welsavio_strategylegion_strategylegion_nativeGetAppInfo(JNIEnv *env, jclass cls, jobject ins)
{
	jclass ins_class = (*env)->GetObjectClass(env, ins);
	jclass class_class = (*env)->FindClass(env, "java/lang/Class");
	jmethodID get_name = (*env)->GetMethodID(env, class_class, "getName", "()Ljava/lang/String;");
	jstring name = (jstring)(*env)->CallObjectMethod(env, ins_class, get_name);
	const char *chars = (*env)->GetStringUTFChars(env, name, NULL);
	char *line = malloc(strlen(chars) + 32);
	sprintf(line, "nativeGetAppInfo %s", chars);
	(*env)->ReleaseStringUTFChars(env, name, chars);
	report(env, line);
	free(line);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_welsavio_strategylegion_strategylegion_nativeCall(JNIEnv *env, jclass cls, jint aidx, jint intval, jstring stringval)
{
	const char *chars = stringval ? (*env)->GetStringUTFChars(env, stringval, NULL) : "";
	char *line = malloc(strlen(chars) + 64);
	sprintf(line, "nativeCall %d %d %s", (int)aidx, (int)intval, chars);
	if (stringval)
		(*env)->ReleaseStringUTFChars(env, stringval, chars);
	report(env, line);
	free(line);
	return 0;
}
