#ifdef GL_FRAGMENT_PRECISION_HIGH
precision highp float;
#else
precision mediump float;
#endif
uniform int uLightOn;
uniform float uAlpha;
uniform float uMinZ;
uniform float uMaxZ;
varying vec3 vColor;
varying vec3 vNormal;
varying float vZ;
void main() {
    float eps = (uMaxZ - uMinZ) * 0.001;
    if (vZ < uMinZ - eps || vZ > uMaxZ + eps) discard;
    if (uLightOn == 1) {
        // lit from the eye, on both sides
        float diffuse = abs(normalize(vNormal).z);
        gl_FragColor = vec4(vColor * (0.35 + 0.65 * diffuse), uAlpha);
    } else {
        gl_FragColor = vec4(vColor * 0.55, 1.0);
    }
}
