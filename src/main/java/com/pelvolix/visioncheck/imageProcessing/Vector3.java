package com.pelvolix.visioncheck.imageProcessing;

/**
 * A 3D vector in millimetres or pixels. add, subtract and multiply(float) return new vectors;
 * multiply(Vector3) is the dot product; normalize() changes this vector in place.
 */
public class Vector3 {
    /**
     * Shared zero vector: the operations return new vectors, and normalize() leaves a zero-length
     * vector as it is, so nothing changes it.
     */
    public static final Vector3 ZERO = new Vector3(0, 0, 0);

    public float x;
    public float y;
    public float z;

    public Vector3(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public Vector3(Vector3 other) {
        this(other.x, other.y, other.z);
    }

    public Vector3 add(Vector3 other) {
        return new Vector3(x + other.x, y + other.y, z + other.z);
    }

    public Vector3 subtract(Vector3 other) {
        return new Vector3(x - other.x, y - other.y, z - other.z);
    }

    public Vector3 multiply(float factor) {
        return new Vector3(x * factor, y * factor, z * factor);
    }

    // dot product
    public float multiply(Vector3 other) {
        return x * other.x + y * other.y + z * other.z;
    }

    public float length() {
        return (float) Math.sqrt(x * x + y * y + z * z);
    }

    public void normalize() {
        float length = length();
        if (length > 0) {
            x /= length;
            y /= length;
            z /= length;
        }
    }

    @Override
    public String toString() {
        return "(" + x + ", " + y + ", " + z + ")";
    }
}
