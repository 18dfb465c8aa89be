// Stand-in for Controlify's ActionLocation: the side of the button guide an action shows on.
package dev.isxander.controlify.api.guide;

public enum ActionLocation { LEFT, RIGHT }
