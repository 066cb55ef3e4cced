// Self-lit textured spheres, a little brighter where they face the eye.
uniform mat4 uMVP;
uniform mat4 uMV;
uniform mat4 uM;
attribute vec3 aVertex;
attribute vec3 aNormal;
attribute vec2 aTexture;
varying vec2 vTexture;
varying float vRim;
void main() {
    vRim = 0.8 + 0.2 * abs(normalize((uMV * vec4(aNormal, 0.0)).xyz).z);
    vTexture = aTexture;
    gl_Position = uMVP * vec4(aVertex, 1.0);
}
