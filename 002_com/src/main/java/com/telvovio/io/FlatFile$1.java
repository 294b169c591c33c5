package com.telvovio.io;
