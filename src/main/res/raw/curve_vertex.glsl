// Curves: positions with a colour per vertex.
uniform mat4 uMVP;
attribute vec3 aVertex;
attribute vec3 aColor;
varying vec3 vColor;
void main() {
    vColor = aColor;
    gl_Position = uMVP * vec4(aVertex, 1.0);
}
