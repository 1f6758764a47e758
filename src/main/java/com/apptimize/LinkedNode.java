/*
 * Immutable singly linked list node holding a value and a next reference.
 */
package com.apptimize;

import java.util.List;

public class LinkedNode<E> {

    /**
     * Builds recursively from index i to the end, so recursion depth equals the list length and an
     * empty list yields null; for [a, b] the result is a, then b, then null.
     */
    private static <E> LinkedNode<E> buildFrom(List<E> list, int i) {
        if (i == list.size()) {
            return null;
        }
        return new LinkedNode<E>(list.get(i), LinkedNode.<E>buildFrom(list, i + 1));
    }

    public static <E> LinkedNode<E> fromList(List<E> list) {
        return buildFrom(list, 0);
    }

    public LinkedNode(E value, LinkedNode<E> next) {
        this.value = value;
        this.next = next;
    }

    private final LinkedNode<E> next;

    public LinkedNode<E> getNext() {
        return next;
    }

    public E getValue() {
        return value;
    }

    private final E value;
}
