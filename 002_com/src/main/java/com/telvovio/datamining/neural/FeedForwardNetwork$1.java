package com.telvovio.datamining.neural;
