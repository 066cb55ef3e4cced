precision mediump float;
uniform sampler2D uSampler;
varying vec2 vTexture;
varying float vLight;
void main() {
    vec4 c = texture2D(uSampler, vTexture);
    gl_FragColor = vec4(c.rgb * vLight, c.a);
}
