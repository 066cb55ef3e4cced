// Textured spheres and rings lit by a light in world space.
uniform mat4 uMVP;
uniform mat4 uMV;
uniform mat4 uM;
uniform vec4 uLightPos;
attribute vec3 aVertex;
attribute vec3 aNormal;
attribute vec2 aTexture;
varying vec2 vTexture;
varying float vLight;
void main() {
    vec3 n = normalize((uM * vec4(aNormal, 0.0)).xyz);
    vec3 p = (uM * vec4(aVertex, 1.0)).xyz;
    vec3 l = normalize(uLightPos.w == 0.0 ? uLightPos.xyz : uLightPos.xyz - p);
    vLight = 0.25 + 0.75 * max(dot(n, l), 0.0);
    vTexture = aTexture;
    gl_Position = uMVP * vec4(aVertex, 1.0);
}
