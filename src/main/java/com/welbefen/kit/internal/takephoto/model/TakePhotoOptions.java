package com.welbefen.kit.internal.takephoto.model;

import java.io.Serializable;

/**
 * Options of a take-photo request, kept across the host being recreated.
 */
public class TakePhotoOptions implements Serializable {
}
