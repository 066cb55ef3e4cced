// Lines in one colour: contours, orbits, the box.
uniform mat4 uMVP;
attribute vec3 aVertex;
void main() {
    gl_Position = uMVP * vec4(aVertex, 1.0);
}
