// Surfaces: height colour, eye-space normal for a headlight, z for clipping to the box.
uniform mat4 uMVP;
uniform mat4 uMV;
attribute vec3 aVertex;
attribute vec3 aNormal;
attribute vec3 aColor;
varying vec3 vColor;
varying vec3 vNormal;
varying float vZ;
void main() {
    vColor = aColor;
    vNormal = (uMV * vec4(aNormal, 0.0)).xyz;
    vZ = aVertex.z;
    gl_Position = uMVP * vec4(aVertex, 1.0);
}
