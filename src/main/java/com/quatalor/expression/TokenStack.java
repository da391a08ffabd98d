/*
 * Growable array-backed LIFO stack of Tokens; top indexes the topmost item and is -1 when empty,
 * so size is top + 1, and peek or pop on an empty stack throws EmptyStackException.
 */
package com.quatalor.expression;

import com.quatalor.sql.expression.token.Token;

import java.util.EmptyStackException;

class TokenStack {
    
    private Token[] items;
    private int top;
    
    TokenStack() {
        this(5);
    }

    TokenStack(int capacity) {
        if (capacity <= 0) {
            throw new IllegalArgumentException("Stack's capacity must be positive");
        }
        
        items = new Token[capacity]; 
        top = -1;
    }
    
    void push(Token token) {
        if (top + 1 == items.length) {
            // When full, capacity grows to 1.2 times, truncated, plus one, e.g. 5 to 7; the plus
            // one still grows a capacity of 1, which 1.2 alone truncates back to 1.
            Token[] expanded = new Token[(int) (items.length * 1.2) + 1]; 
            System.arraycopy(items, 0, expanded, 0, items.length); items = expanded;
        }
        
        items[++top] = token;
    }

    Token peek() {
        if (top == -1) {
            throw new EmptyStackException();
        }
        
        return items[top];
    }

    Token pop() {
        if (top == -1) {
            throw new EmptyStackException();
        }
        
        return items[top--];
    }

    boolean isEmpty() {
        return top == -1;
    }

    int size() {
        return top + 1;
    }
    
}
