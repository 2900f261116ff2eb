/*
 * Base for renderers that append their SVG output to a shared buffer.
 */
package com.solrirel.graphics;

abstract class Renderer {
    abstract void render(StringBuffer buffer);
}
