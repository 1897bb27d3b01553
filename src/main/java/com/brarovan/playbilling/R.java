package com.brarovan.playbilling;

public final class R
{
}
