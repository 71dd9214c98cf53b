/*
 * Stand-in for the video renderer library com.selvitro.videoeditor, which cannot run here: only the
 * members that the app calls. The stand-in renderer keeps a filter's settings but does not apply them.
 */
package com.selvitro.videoeditor.filter;

public class GlToneFilter extends GlFilter {
}
