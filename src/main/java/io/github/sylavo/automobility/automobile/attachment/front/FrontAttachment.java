package io.github.sylavo.automobility.automobile.attachment.front;

/** A car's front attachment; the plain one does nothing. */
public class FrontAttachment {}
