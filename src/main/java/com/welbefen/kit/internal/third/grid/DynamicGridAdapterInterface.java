/*
 * Declares a grid adapter contract: column count and moving an item between positions.
 */
package com.welbefen.kit.internal.third.grid;

public interface DynamicGridAdapterInterface {
    int getColumnCount();
    void reorderItems(int originalPosition, int newPosition);
}
